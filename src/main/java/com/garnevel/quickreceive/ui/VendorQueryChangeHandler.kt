/*
 * Callback forwarding each query string to the view model's onVendorQueryChange.
 */
package com.garnevel.quickreceive.ui

internal class VendorQueryChangeHandler(private val viewModel: QuickReceiveViewModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        viewModel.onVendorQueryChange(p1)
    }
}
