/*
 * Invokes priceClear on the held view model whenever it is called.
 */
package com.garnevel.quickreceive.ui

class PriceClearAction(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.priceClear()
    }
}
