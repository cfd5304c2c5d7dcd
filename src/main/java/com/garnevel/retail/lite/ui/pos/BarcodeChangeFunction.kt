/*
 * Function object that forwards each barcode string to vm.onBarcodeChange.
 */
package com.garnevel.retail.lite.ui.pos

internal class BarcodeChangeFunction(private val vm: PosViewModel) : (String) -> Unit {
    override fun invoke(barcode: String) {
        vm.onBarcodeChange(barcode)
    }
}
