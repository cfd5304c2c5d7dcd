/*
 * Invokes quantityBackspace on the held view model whenever it is called.
 */
package com.garnevel.quickreceive.ui

class QuantityBackspaceAction(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.quantityBackspace()
    }
}
