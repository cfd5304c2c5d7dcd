/*
 * Passes each new barcode string unchanged to the view model's onMatchBarcodeChange.
 */
package com.garnevel.quickreceive.ui

class MatchBarcodeChangeAction(private val viewModel: QuickReceiveViewModel) : (String) -> Unit {
    override fun invoke(barcode: String) {
        viewModel.onMatchBarcodeChange(barcode)
    }
}
