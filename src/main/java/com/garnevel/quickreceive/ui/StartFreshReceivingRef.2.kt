package com.garnevel.quickreceive.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument callback that calls startFreshReceiving on the bound view model receiver.
 */
private class StartFreshReceivingRef(viewModel: QuickReceiveViewModel) :
    FunctionReferenceImpl(0, viewModel, QuickReceiveViewModel::class.java, "startFreshReceiving", "startFreshReceiving()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as QuickReceiveViewModel).startFreshReceiving()
    }
}
