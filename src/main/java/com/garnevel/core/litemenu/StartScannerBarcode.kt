package com.garnevel.core.litemenu

/** Forwards a code read by the scanner to onBarcode. */
fun DishEditorViewModel.startScannerBarcode(code: String) {
    // Shares onBarcode with scanNowBarcode, so scanned codes are handled identically either way.
    onBarcode(code)
}
