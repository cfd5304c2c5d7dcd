/*
 * Invocable callback that opens the view model's vendor picker for a delivery.
 */
package com.garnevel.quickreceive.ui


private class OpenVendorPickerRef(private val receiver: QuickReceiveViewModel) :
    () -> Unit {
    override fun invoke() {
        receiver.openVendorPickerForDelivery()
    }
}
