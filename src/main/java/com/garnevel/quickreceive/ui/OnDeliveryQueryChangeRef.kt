/*
 * Forwards each delivery query string to onDeliveryQueryChange on the receiver, cast to
 * QuickReceiveViewModel.
 */
package com.garnevel.quickreceive.ui


internal class OnDeliveryQueryChangeRef(private val receiver: Any) :
    Function1<String, Unit> {
    override fun invoke(p0: String) = (receiver as QuickReceiveViewModel).onDeliveryQueryChange(p0)
}
