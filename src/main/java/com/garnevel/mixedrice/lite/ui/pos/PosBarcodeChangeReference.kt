/*
 * Forwards barcode text to onBarcodeChange; a receiver that is not a PosViewModel makes the cast
 * throw.
 */
package com.garnevel.mixedrice.lite.ui.pos

internal class PosBarcodeChangeReference(private val receiver: Any?) : (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as PosViewModel).onBarcodeChange(p0)
    }
}
