/*
 * Printer settings, read afresh on every docket print; the defaults choose Automatic mode,
 * Thermal57 paper and no Bluetooth printer.
 */
package com.garnevel.quickreceive.print

import com.garnevel.core.model.PaperSize
import com.garnevel.core.model.ThaiTextMode

data class DocketPrinterSelection(
    val mode: DocketPrinterMode = DocketPrinterMode.Automatic,
    val bluetoothAddress: String = "",
    val bluetoothName: String = "",
    val paperSize: PaperSize = PaperSize.Thermal57,
    val thaiTextMode: ThaiTextMode? = null,
) {
    /**
     * An address of only whitespace also counts as no printer chosen.
     */
    val hasBluetoothPrinter: Boolean get() = bluetoothAddress.isNotBlank()
}
