/*
 * Callback that forwards each scanned barcode string to the view model's onHardwareScan handler.
 */
package com.garnevel.stockaudit.ui

private class StartHardwareScannerCallback(
    private val receiver: StockAuditViewModel,
) : Function1<String, Unit> {
    override fun invoke(barcode: String) {
        receiver.onHardwareScan(barcode)
    }

}
