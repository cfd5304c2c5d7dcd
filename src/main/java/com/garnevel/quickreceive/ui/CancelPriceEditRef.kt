/*
 * Each invocation calls the held view model's cancelPriceEdit, passing no arguments.
 */
package com.garnevel.quickreceive.ui

internal class CancelPriceEditRef(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() = viewModel.cancelPriceEdit()
}
