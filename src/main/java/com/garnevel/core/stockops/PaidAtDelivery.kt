/*
 * Three delivery payment options, parsed from wire strings.
 */
package com.garnevel.core.stockops

enum class PaidAtDelivery(val wire: String) {
    TillCash("TillCash"),
    PaidAlready("PaidAlready"),
    PayLater("PayLater");

    companion object {
        /**
         * Trims and ignores case, so " paylater " gives PayLater; null or unmatched input yields
         * null.
         */
        fun from(wire: String?): PaidAtDelivery? = entries.firstOrNull { it.wire.equals(wire?.trim(), ignoreCase = true) }
    }
}
