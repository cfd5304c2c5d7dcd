/*
 * Forwards a no-argument call to the view model's goToReceiveHome method.
 */
package com.garnevel.quickreceive.ui

class GoToReceiveHomeAction(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.goToReceiveHome()
    }
}
