/*
 * Four charge kinds, parsed from text by enum name rather than a wire field.
 */
package com.garnevel.core.stockops

enum class QuickReceiveChargeKind {
    Tax,
    Charge,
    Discount,
    Rounding;

    companion object {
        /**
         * Trims and ignores case; null or unknown text falls back to Charge.
         */
        fun from(wire: String?): QuickReceiveChargeKind =
            QuickReceiveChargeKind.entries.firstOrNull { it.name.equals(wire?.trim(), ignoreCase = true) } ?: Charge
    }
}
