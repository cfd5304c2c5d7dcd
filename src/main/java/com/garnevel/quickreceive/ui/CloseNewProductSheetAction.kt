/*
 * Delegates to closeSheet; nothing specific to new products happens in this class.
 */
package com.garnevel.quickreceive.ui

class CloseNewProductSheetAction(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeSheet()
    }
}
