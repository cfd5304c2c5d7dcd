/*
 * Each invocation calls the held view model's priceBackspace, passing no arguments.
 */
package com.garnevel.quickreceive.ui

internal class PriceBackspaceRef(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() = viewModel.priceBackspace()
}
