package com.garnevel.quickreceive.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Takes no arguments, so anything createOfferedVendorItem needs must come from the bound view
 * model.
 */
internal class CreateOfferedVendorItemRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, QuickReceiveViewModel::class.java, "createOfferedVendorItem", "createOfferedVendorItem()V", 0),
    Function0<Unit> {
    override fun invoke() = (receiver as QuickReceiveViewModel).createOfferedVendorItem()
}
