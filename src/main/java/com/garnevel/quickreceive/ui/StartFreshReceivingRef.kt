/*
 * Invoking this object runs startFreshReceiving on the held view model.
 */
package com.garnevel.quickreceive.ui

internal class StartFreshReceivingRef(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.startFreshReceiving()
    }
}
