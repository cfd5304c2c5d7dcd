package com.garnevel.quickreceive.ui

/**
 * Does the same forwarding as CloseSheetAction but is a separate class and type.
 */
class CloseSheetAction3(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeSheet()
    }
}
