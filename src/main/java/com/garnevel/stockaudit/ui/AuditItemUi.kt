package com.garnevel.stockaudit.ui

import com.garnevel.core.stockops.VarianceReason
import java.math.BigDecimal
import java.util.UUID

/**
 * One line of a stock audit. Each line carries the values the audit workflow needs for counting and review.
 *
 * @property computedStock the computed stock on hand the count is measured against.
 * @property lastCountedUnit the figure from the last count.
 * @property purchasedSinceLast purchases since the last count.
 * @property soldSinceLast items sold since the last count.
 * @property lastStockTakeDate date of the last count, or null when never taken.
 */
public data class AuditItemUi(
    val productId: UUID?,
    val productCode: String,
    val productName: String,
    val category: String?,
    val barcode: String,
    val computedStock: BigDecimal,
    val lastCountedUnit: BigDecimal,
    val purchasedSinceLast: BigDecimal,
    val soldSinceLast: BigDecimal,
    val unitCost: BigDecimal,
    val lastStockTakeDate: String?,
    /** The counted figure in units; null = not yet counted. */
    val counted: BigDecimal? = null,
    /** What the count was down to. */
    val reason: VarianceReason? = null,
    /** Whether the product is discontinued. */
    val isDiscontinued: Boolean = false,
) {
    /** The count minus the snapshot (negative on a shrinkage); zero while not counted. */
    val variance: BigDecimal get() = (counted ?: computedStock) - computedStock

    /**
     * A count of zero still counts as counted; only null means the line has not been counted.
     */
    val isCounted: Boolean get() = counted != null

    /**
     * The isCounted guard is needed because an uncounted line also has zero variance. signum
     * ignores scale, so counted 10.0 against computed 10 is a match where equals would not be.
     */
    val isMatch: Boolean get() = isCounted && variance.signum() == 0

    /**
     * Example: computed 10, counted 8 gives variance -2 and varianceValue -2 × unitCost.
     */
    val isVariance: Boolean get() = isCounted && variance.signum() != 0

    /** Value of the variance at cost; negative on a shrinkage. */
    val varianceValue: BigDecimal get() = variance * unitCost

    /**
     * A stable key: the product id when present, else the product code, else the barcode when the code is blank.
     */
    val key: String
        get() = productId?.toString() ?: productCode.ifBlank { barcode }
}
