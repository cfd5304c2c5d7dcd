package com.garnevel.quickreceive.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument callback; name and signature strings must match openVendorPickerForDelivery.
 */
private class OpenVendorPickerRef(viewModel: QuickReceiveViewModel) :
    FunctionReferenceImpl(0, viewModel, QuickReceiveViewModel::class.java, "openVendorPickerForDelivery", "openVendorPickerForDelivery()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as QuickReceiveViewModel).openVendorPickerForDelivery()
    }
}
