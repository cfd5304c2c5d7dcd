/*
 * Delegates to the view model's closeSheet, exactly like the other close actions.
 */
package com.garnevel.quickreceive.ui

class CloseProductSearchSheetAction(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeSheet()
    }
}
