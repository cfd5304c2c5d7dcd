package com.garnevel.core.posui.settings

import com.garnevel.core.hardware.BondedBluetoothPrinter
import com.garnevel.core.model.PaperSize
import com.garnevel.core.model.ReceiptDesign
import com.garnevel.core.model.ThaiTextMode
import com.garnevel.core.posui.printing.PrinterMode
import java.util.UUID

/**
 * Everything the settings surface needs.
 */
data class LiteSettingsState(
    val loaded: Boolean = false,
    val device: LiteDeviceIdentity? = null,
    val serverUrl: String = "",
    val defaultServerUrl: String = "",
    val serverUrlStatus: ServerUrlStatus = ServerUrlStatus.None,
    val version: String = "",
    val versionName: String = "",
    val deviceReset: Boolean = false,
    val resetFailed: Boolean = false,
    val printerMode: PrinterMode = PrinterMode.Automatic,
    val bluetoothPrinterAddress: String = "",
    val bluetoothPrinters: List<BondedBluetoothPrinter> = emptyList(),
    val bluetoothPermissionRequired: Boolean = false,
    val builtInPrinterAvailable: Boolean = false,
    val paperSize: PaperSize = PaperSize.Thermal80,
    val receiptDesignId: UUID? = null,
    val receiptDesigns: List<ReceiptDesign> = emptyList(),
    val printerTestStatus: PrinterTestStatus = PrinterTestStatus.None,
    val thaiTextMode: ThaiTextMode = ThaiTextMode.DEFAULT,
    val thaiCodePage: Int = 26,
    /** `null` while unknown. */
    val pendingRecords: Long? = null,
    val syncGeneration: Int = 0,
)
