/*
 * Passes each barcode text change to the model's onBarcodeChange as a string callback.
 */
package com.garnevel.count.ui.count

internal class BarcodeChange(
    private val model: CountViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = model.onBarcodeChange(value)
}
