/*
 * Packages the view model's goToScan as a () -> Unit callback.
 */
package com.garnevel.quickreceive.ui

class GoToScanAction(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.goToScan()
    }
}
