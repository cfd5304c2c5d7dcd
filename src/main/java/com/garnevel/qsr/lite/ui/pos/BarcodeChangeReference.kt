/*
 * Casts the receiver on each call, so a receiver that is not a PosViewModel fails with
 * ClassCastException.
 */
package com.garnevel.qsr.lite.ui.pos


// Bound reference to PosViewModel.onBarcodeChange.
internal class BarcodeChangeReference(
    private val receiver: Any?,
) : Function1<String, Unit> {
  override operator fun invoke(barcode: String) {
    (receiver as PosViewModel).onBarcodeChange(barcode)
  }
}
