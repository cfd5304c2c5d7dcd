package com.garnevel.core.sync

import java.util.UUID

/**
 * The local interpretation of a scanned barcode. [Found] when an active SKU carries the barcode;
 * [Retired] when a retired SKU does; [Unknown] when no row carries it at all.
 */
sealed interface ScanResolution {
    /** An active SKU carries the barcode. */
    data class Found(val lookup: ProductLookup) : ScanResolution

    /** A retired SKU carries the barcode. */
    data class Retired(
        val reason: RetiredReason,
        val name: String? = null,
        val productId: java.util.UUID? = null,
    ) : ScanResolution

    /** The barcode isn't in the catalogue at all. */
    data object Unknown : ScanResolution
}
