/*
 * Invokes the view model's submit when called with no arguments.
 */
package com.garnevel.quickreceive.ui

class SubmitAction(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.submit()
    }
}
