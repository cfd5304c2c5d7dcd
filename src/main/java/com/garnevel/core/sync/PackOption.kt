package com.garnevel.core.sync

import java.math.BigDecimal

/** One barcode form of an article, with how many base units it carries. */
data class PackOption(
    val barcode: String,
    val factor: BigDecimal = BigDecimal.ONE,
    // Optional display name for the pack.
    val label: String? = null,
) {
    /**
     * compareTo ignores scale, so a factor of 1.00 also counts as base.
     */
    val isBase: Boolean get() = factor.compareTo(BigDecimal.ONE) == 0
}
