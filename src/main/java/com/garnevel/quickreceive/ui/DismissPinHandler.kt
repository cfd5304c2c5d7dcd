/*
 * A no-argument callback that calls the view model's dismissPin each time.
 */
package com.garnevel.quickreceive.ui

internal class DismissPinHandler(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissPin()
    }
}
