/*
 * A no-argument callback that calls the view model's loadSupplierOptions each time.
 */
package com.garnevel.quickreceive.ui

internal class LoadSupplierOptionsHandler(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadSupplierOptions()
    }
}
