package com.garnevel.quickreceive.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The name and descriptor strings must match refreshVendorProducts exactly.
 */
internal class RefreshVendorProductsRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, QuickReceiveViewModel::class.java, "refreshVendorProducts", "refreshVendorProducts()V", 0),
    Function0<Unit> {
    override fun invoke() = (receiver as QuickReceiveViewModel).refreshVendorProducts()
}
