/*
 * Callback forwarding each supplier name string to the view model's onSupplierNameChange.
 */
package com.garnevel.quickreceive.ui

internal class SupplierNameChangeHandler(private val viewModel: QuickReceiveViewModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        viewModel.onSupplierNameChange(p1)
    }
}
