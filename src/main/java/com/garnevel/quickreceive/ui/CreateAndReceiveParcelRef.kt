package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.ParcelConditionDto
import kotlin.jvm.functions.Function6
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Six arguments pass through in declaration order. Swapping the three leading Strings would still
 * compile but reach the wrong parameters. Only the fifth may be null.
 */
internal class CreateAndReceiveParcelRef(receiver: Any) :
    FunctionReferenceImpl(6, receiver, QuickReceiveViewModel::class.java, "createAndReceiveParcel", "createAndReceiveParcel(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/garnevel/core/stockops/ParcelConditionDto;Ljava/lang/String;Ljava/util/List;)V", 0),
    Function6<String, String, String, ParcelConditionDto, String?, List<String>, Unit> {
    override fun invoke(
        p0: String,
        p1: String,
        p2: String,
        p3: ParcelConditionDto,
        p4: String?,
        p5: List<String>,
    ) = (receiver as QuickReceiveViewModel).createAndReceiveParcel(p0, p1, p2, p3, p4, p5)
}
