/*
 * Exposes createOfferedVendorItem as a no-argument callback that casts its receiver when called.
 */
package com.garnevel.quickreceive.ui


internal class CreateOfferedVendorItemRef(private val receiver: Any) :
    Function0<Unit> {
    override fun invoke() = (receiver as QuickReceiveViewModel).createOfferedVendorItem()
}
