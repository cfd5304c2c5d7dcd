/*
 * Passes the given Int amount unchanged to incrementQuantity; no range check here.
 */
package com.garnevel.quickreceive.ui

class IncrementQuantityAction(private val viewModel: QuickReceiveViewModel) : (Int) -> Unit {
    override fun invoke(amount: Int) {
        viewModel.incrementQuantity(amount)
    }
}
