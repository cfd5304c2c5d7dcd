/*
 * Wraps the view model's newReceipt as a parameterless callback object.
 */
package com.garnevel.quickreceive.ui

class NewReceiptAction(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.newReceipt()
    }
}
