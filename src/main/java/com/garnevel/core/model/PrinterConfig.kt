/*
 * Holds one printer's settings for a POS device. Every field but the id has a default: an enabled,
 * non-default Network Receipt printer with 42 columns on Thermal80 paper.
 */
package com.garnevel.core.model

import java.util.UUID

data class PrinterConfig(
    val printerConfigId: UUID,
    val posDeviceId: UUID = EMPTY_UUID,
    val storeId: UUID? = null,
    val name: String = "",
    val address: String = "",
    val connectionType: PrinterConnectionType = PrinterConnectionType.Network,
    val role: PrinterRole = PrinterRole.Receipt,
    val isDefault: Boolean = false,
    val isEnabled: Boolean = true,
    val charactersPerLine: Int = 42,
    val paperSize: PaperSize = PaperSize.Thermal80,
)
