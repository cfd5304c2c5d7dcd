package com.garnevel.core.hardware

/** Barcode intake; [start] delivers each scanned code to its callback until [stop]. */
interface ScannerService {
    /**
     * Implementations may never call the callback, as NoOpScannerService shows.
     */
    fun start(onBarcode: (String) -> Unit)
    fun stop()
}
