/*
 * Generic close callback that invokes closeSheet on the held view model.
 */
package com.garnevel.quickreceive.ui

class CloseSheetAction(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeSheet()
    }
}
