package com.garnevel.quickreceive.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument callback bound to one view model; invoking it calls printDeliveryDocket.
 */
private class PrintDocketRef(viewModel: QuickReceiveViewModel) :
    FunctionReferenceImpl(0, viewModel, QuickReceiveViewModel::class.java, "printDeliveryDocket", "printDeliveryDocket()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as QuickReceiveViewModel).printDeliveryDocket()
    }
}
