package com.garnevel.quickreceive.ui

import java.math.BigDecimal
import java.util.UUID
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 3 and the descriptor string must match setCount's parameters, or equality and reflection
 * on this reference stop matching.
 */
internal class SetCountRef(receiver: Any) :
    FunctionReferenceImpl(3, receiver, QuickReceiveViewModel::class.java, "setCount", "setCount(Ljava/util/UUID;Lcom/garnevel/quickreceive/ui/CountField;Ljava/math/BigDecimal;)V", 0),
    Function3<UUID, CountField, BigDecimal, Unit> {
    override fun invoke(p0: UUID, p1: CountField, p2: BigDecimal) = (receiver as QuickReceiveViewModel).setCount(p0, p1, p2)
}
