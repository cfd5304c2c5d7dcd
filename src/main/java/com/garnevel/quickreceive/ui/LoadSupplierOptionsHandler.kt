package com.garnevel.quickreceive.ui

/**
 * Takes no input; every invocation starts another load.
 */
private class LoadSupplierOptionsHandler(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadSupplierOptions()
    }
}
