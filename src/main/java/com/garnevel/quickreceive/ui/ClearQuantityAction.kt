/*
 * Turns the view model's clearQuantity into a no-argument callback object.
 */
package com.garnevel.quickreceive.ui

class ClearQuantityAction(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearQuantity()
    }
}
