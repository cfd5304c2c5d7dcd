/*
 * Groups one product's counted rows and reads its name and code from the first row, so a group
 * with no rows throws.
 */
package com.garnevel.count.ui.count

import com.garnevel.core.model.StockTake

import java.math.BigDecimal
import java.util.UUID

/** One product's counted rows. */
data class CountedProductGroup(
    val productId: UUID,
    val counts: List<StockTake>,
) {
    val name: String get() = counts.first().name
    val productCode: String get() = counts.first().productCode
    /**
     * Each row adds physicalCount, else countedUnit, else zero: a row with physicalCount 2 plus a
     * row with only countedUnit 3 gives 5.
     */
    val total: BigDecimal
        get() = counts.fold(BigDecimal.ZERO) { acc, row -> acc + (row.physicalCount ?: row.countedUnit ?: BigDecimal.ZERO) }
}
