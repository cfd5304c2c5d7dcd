package com.garnevel.quickreceive.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Takes no arguments; the receiver passed at construction supplies the target instance.
 */
internal class RefreshSettlementsRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, QuickReceiveViewModel::class.java, "refreshSettlements", "refreshSettlements()V", 0),
    Function0<Unit> {
    override fun invoke() = (receiver as QuickReceiveViewModel).refreshSettlements()
}
