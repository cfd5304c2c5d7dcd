/*
 * Exposes the view model's beginPriceEdit as a parameterless function object.
 */
package com.garnevel.quickreceive.ui

class BeginPriceEditAction(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.beginPriceEdit()
    }
}
