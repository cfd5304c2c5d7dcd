/*
 * Forwards each barcode text change to the view model unchanged.
 */
package com.garnevel.coffee.lite.ui.pos

internal class PosBarcodeChange(
    private val viewModel: PosViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) { viewModel.onBarcodeChange(value) }
}
