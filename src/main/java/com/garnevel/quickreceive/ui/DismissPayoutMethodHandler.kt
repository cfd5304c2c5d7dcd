/*
 * A no-argument callback that calls the view model's dismissPayoutMethod each time.
 */
package com.garnevel.quickreceive.ui

internal class DismissPayoutMethodHandler(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissPayoutMethod()
    }
}
