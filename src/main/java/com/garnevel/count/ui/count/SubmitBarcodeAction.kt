/*
 * Submits the entered barcode by calling model.submitBarcode() when invoked.
 */
package com.garnevel.count.ui.count

internal class SubmitBarcodeAction(
    private val model: CountViewModel,
) : () -> Unit {
    override fun invoke() = model.submitBarcode()
}
