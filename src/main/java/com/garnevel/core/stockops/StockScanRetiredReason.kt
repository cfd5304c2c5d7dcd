package com.garnevel.core.stockops

/**
 * Why a scanned piece is not currently sellable.
 */
enum class StockScanRetiredReason {
    Discontinued,
    Trashed,
    ;

    companion object {
        /** Tolerant parse (trimmed, case-insensitive); null/unknown -> null. */
        fun of(raw: String?): StockScanRetiredReason? =
            entries.firstOrNull {
                // A null raw trims to null, which matches no name, so the result is null.
                it.name.equals(raw?.trim(), ignoreCase = true)
            }
    }
}
