package com.garnevel.core.fnbui

import com.garnevel.core.model.PrinterTargetRef

/**
 * Hasil resolv printer untuk chit.
 * [printerKey] ialah kunci printer.
 */
data class ResolvedChitTarget(
    val printerKey: String,
    val target: PrinterTargetRef,
    val combined: Boolean,
)
