package com.garnevel.core.posui.printing

import com.garnevel.core.model.PaperSize
import com.garnevel.core.model.ThaiTextMode
import java.util.UUID

/**
 * Выбор принтера и настройки печати.
 */
data class PrinterSelection(
    val mode: PrinterMode = PrinterMode.Automatic,
    val bluetoothAddress: String = "",
    val networkAddress: String = "",
    val paperSize: PaperSize? = null,
    val receiptColumns: Int? = null,
    val receiptDesignId: UUID? = null,
    val thaiCodePage: Int = 26,
    val thaiTextMode: ThaiTextMode = ThaiTextMode.DEFAULT,
    /** `true`, если режим тайского текста выбран явно. */
    val thaiTextModeChosen: Boolean = false,
) {
    /** Задан адрес внешнего Bluetooth-принтера. */
    val hasBluetoothPrinter: Boolean get() = bluetoothAddress.isNotBlank()

    /** Задан адрес сетевого принтера. */
    val hasNetworkPrinter: Boolean get() = networkAddress.isNotBlank()
}
