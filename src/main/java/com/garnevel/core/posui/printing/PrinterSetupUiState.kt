package com.garnevel.core.posui.printing

import com.garnevel.core.model.PaperSize
import com.garnevel.core.model.ReceiptDesign
import com.garnevel.core.model.ThaiTextMode
import java.util.UUID

/**
 * UI state for the printer-setup section: Bluetooth, network and receipt
 * design settings.
 */
data class PrinterSetupUiState(
    val printerMode: PrinterMode = PrinterMode.Automatic,
    val bluetoothPrinterAddress: String = "",
    val bluetoothPrinters: List<PairedPrinter> = emptyList(),
    /** True when Bluetooth permission is still required. */
    val bluetoothPermissionRequired: Boolean = false,
    /** True when this device has a built-in receipt printer. */
    val builtInPrinterAvailable: Boolean = false,
    val networkHost: String = "",
    val networkPort: String = "",
    val paperSize: PaperSize = PaperSize.Thermal80,
    val receiptColumnChoices: List<ReceiptColumnChoice> = emptyList(),
    /** Selected receipt width in columns, or null when none is chosen. */
    val receiptColumns: Int? = null,
    val receiptDesignId: UUID? = null,
    val receiptDesigns: List<ReceiptDesign> = emptyList(),
    val printerTestStatus: PrinterTestStatus = PrinterTestStatus.None,
    val printerTestDetail: String? = null,
    /** Cause of the last failed printer test, if any. */
    val printerTestCause: Throwable? = null,
    val pageOutputSupported: Boolean = false,
    val thaiCodePage: Int = 26,
    val thaiTextMode: ThaiTextMode = ThaiTextMode.DEFAULT,
) {
    /**
     * Derived from the host and port text on every read, so it cannot drift out of step with them.
     */
    val networkAddress: String?
        get() = printerNetworkAddress(networkHost, networkPort)

    /**
     * Recomputed on every read from the mode, both addresses and built-in availability. A null
     * network address is passed on as an empty string.
     */
    val effectiveTarget: PrinterTarget
        get() = resolvePrinterTarget(
            PrinterSelection(
                printerMode,
                bluetoothPrinterAddress,
                networkAddress.orEmpty(),
            ),
            builtInPrinterAvailable,
        )
}
