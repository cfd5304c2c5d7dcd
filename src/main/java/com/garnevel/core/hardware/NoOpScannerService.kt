/*
 * ScannerService whose start never calls its callback and whose stop does nothing.
 */
package com.garnevel.core.hardware

object NoOpScannerService : ScannerService {
    override fun start(onBarcode: (String) -> Unit) {}
    override fun stop() {}
}
