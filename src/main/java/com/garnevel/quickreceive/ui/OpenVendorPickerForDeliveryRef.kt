package com.garnevel.quickreceive.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 here must equal the parameter count of openVendorPickerForDelivery.
 */
internal class OpenVendorPickerForDeliveryRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, QuickReceiveViewModel::class.java, "openVendorPickerForDelivery", "openVendorPickerForDelivery()V", 0),
    Function0<Unit> {
    override fun invoke() = (receiver as QuickReceiveViewModel).openVendorPickerForDelivery()
}
