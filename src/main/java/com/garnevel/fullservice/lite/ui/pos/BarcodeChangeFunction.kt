/*
 * Forwards each barcode text change, unchanged, to the view model's onBarcodeChange as a plain
 * String callback.
 */
package com.garnevel.fullservice.lite.ui.pos

/** ViewModel の onBarcodeChange への関数参照。 */
internal class BarcodeChangeFunction(
    private val receiver: com.garnevel.fullservice.lite.ui.pos.PosViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = receiver.onBarcodeChange(value)
}
