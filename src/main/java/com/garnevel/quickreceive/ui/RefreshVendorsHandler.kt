/*
 * A no-argument callback that calls the view model's refreshVendors each time.
 */
package com.garnevel.quickreceive.ui

internal class RefreshVendorsHandler(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshVendors()
    }
}
