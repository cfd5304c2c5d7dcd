package com.garnevel.quickreceive.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument counterpart to CreateOfferedVendorItemRef; both bind the same view model type.
 */
internal class DismissNewVendorItemOfferRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, QuickReceiveViewModel::class.java, "dismissNewVendorItemOffer", "dismissNewVendorItemOffer()V", 0),
    Function0<Unit> {
    override fun invoke() = (receiver as QuickReceiveViewModel).dismissNewVendorItemOffer()
}
