/*
 * Each invocation calls the held view model's applyPriceEdit, passing no arguments.
 */
package com.garnevel.quickreceive.ui

internal class ApplyPriceEditRef(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() = viewModel.applyPriceEdit()
}
