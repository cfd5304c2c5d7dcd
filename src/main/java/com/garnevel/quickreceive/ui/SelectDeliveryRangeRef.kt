/*
 * Forwards the chosen DeliveryDateRange to selectDeliveryRange on the receiver, cast to
 * QuickReceiveViewModel.
 */
package com.garnevel.quickreceive.ui


internal class SelectDeliveryRangeRef(private val receiver: Any) :
    Function1<DeliveryDateRange, Unit> {
    override fun invoke(p0: DeliveryDateRange) = (receiver as QuickReceiveViewModel).selectDeliveryRange(p0)
}
