package com.garnevel.quickreceive.ui

import java.math.BigDecimal

/**
 * Totals for the collection review screen.
 */
data class ConsignmentCountTotals(
    val posNetSoldValue: BigDecimal,
    /** Amount payable to the vendor. */
    val payableAmount: BigDecimal,
    /** Variance in units. */
    val varianceUnits: BigDecimal,
    /** Variance in currency. */
    val varianceValue: BigDecimal,
) {
    /** True when the unit variance is non-zero. */
    val hasVariance: Boolean get() = varianceUnits.signum() != 0
}
