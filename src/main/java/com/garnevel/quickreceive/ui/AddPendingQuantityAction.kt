/*
 * Turns the view model's addPendingQuantity into a no-argument callback.
 */
package com.garnevel.quickreceive.ui

class AddPendingQuantityAction(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.addPendingQuantity()
    }
}
