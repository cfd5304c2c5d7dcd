/*
 * Holds a kitchen printer's identity and connection settings, and derives a printer target from
 * them.
 */
package com.garnevel.core.fnbui

import com.garnevel.core.model.PrinterConnectionType
import com.garnevel.core.model.PrinterTargetRef

/** A kitchen ticket output device. */
data class KitchenPrinter(
    val id: String,
    val label: String = "",
    val transport: PrinterConnectionType = PrinterConnectionType.Network,
    val address: String = "",
    val columns: Int = KitchenRoutingCodec.DEFAULT_COLUMNS,
) {
    /**
     * Each read builds a new target from transport, address and columns.
     */
    val target: PrinterTargetRef get() = PrinterTargetRef(transport, address, columns)
}
