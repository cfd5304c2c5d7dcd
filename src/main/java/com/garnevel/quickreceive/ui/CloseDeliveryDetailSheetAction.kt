/*
 * Calls the view model's closeSheet, the same method every close action here uses.
 */
package com.garnevel.quickreceive.ui

class CloseDeliveryDetailSheetAction(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeSheet()
    }
}
