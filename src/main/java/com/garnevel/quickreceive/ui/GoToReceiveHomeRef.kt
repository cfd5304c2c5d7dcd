package com.garnevel.quickreceive.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument callback bound to one view model; invoking it calls goToReceiveHome.
 */
private class GoToReceiveHomeRef(viewModel: QuickReceiveViewModel) :
    FunctionReferenceImpl(0, viewModel, QuickReceiveViewModel::class.java, "goToReceiveHome", "goToReceiveHome()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as QuickReceiveViewModel).goToReceiveHome()
    }
}
