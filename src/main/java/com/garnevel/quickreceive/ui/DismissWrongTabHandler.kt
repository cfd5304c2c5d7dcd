/*
 * A no-argument callback that calls the view model's dismissWrongTab each time.
 */
package com.garnevel.quickreceive.ui

private class DismissWrongTabHandler(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissWrongTab()
    }
}
