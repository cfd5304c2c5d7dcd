package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.ConsignmentDeliveryDto
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor embeds com.garnevel.core.stockops, so renaming or moving ConsignmentDeliveryDto
 * means editing this string too.
 */
internal class OpenDeliveryRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, QuickReceiveViewModel::class.java, "openDelivery", "openDelivery(Lcom/garnevel/core/stockops/ConsignmentDeliveryDto;)V", 0),
    Function1<ConsignmentDeliveryDto, Unit> {
    override fun invoke(p0: ConsignmentDeliveryDto) = (receiver as QuickReceiveViewModel).openDelivery(p0)
}
