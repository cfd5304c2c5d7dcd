/*
 * Invokes the view model's done method when called with no arguments.
 */
package com.garnevel.quickreceive.ui

class DoneAction(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.done()
    }
}
