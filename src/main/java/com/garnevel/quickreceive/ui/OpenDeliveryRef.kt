package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.ConsignmentDeliveryDto

/**
 * The descriptor embeds com.garnevel.core.stockops, so renaming or moving ConsignmentDeliveryDto
 * means editing this string too.
 */
internal class OpenDeliveryRef(private val receiver: Any) :
    Function1<ConsignmentDeliveryDto, Unit> {
    override fun invoke(p0: ConsignmentDeliveryDto) = (receiver as QuickReceiveViewModel).openDelivery(p0)
}
