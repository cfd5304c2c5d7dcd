/*
 * Wraps openVendorPickerForDelivery as a no-argument callback, casting its receiver when called.
 */
package com.garnevel.quickreceive.ui


internal class OpenVendorPickerForDeliveryRef(private val receiver: Any) :
    Function0<Unit> {
    override fun invoke() = (receiver as QuickReceiveViewModel).openVendorPickerForDelivery()
}
