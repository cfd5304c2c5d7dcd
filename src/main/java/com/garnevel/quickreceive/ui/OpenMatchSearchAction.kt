/*
 * Wraps openMatchSearch on the view model as a parameterless callback.
 */
package com.garnevel.quickreceive.ui

class OpenMatchSearchAction(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openMatchSearch()
    }
}
