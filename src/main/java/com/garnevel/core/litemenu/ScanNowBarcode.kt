package com.garnevel.core.litemenu

/** Forwards a scanned code to onBarcode. */
fun DishEditorViewModel.scanNowBarcode(code: String) {
    // Goes through the same onBarcode path as startScannerBarcode, so handling matches.
    onBarcode(code)
}
