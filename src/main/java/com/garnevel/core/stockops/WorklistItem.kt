package com.garnevel.core.stockops

import java.math.BigDecimal
import java.util.UUID

/**
 * One row of the worklist — the SKU's qty-on-hand plus the displayed-qty
 * decomposition used to prefill the count cell.
 *
 * `computedStock` is the qty-on-hand at the time the worklist snapshot was
 * taken; `purchasedSinceLast` and `soldSinceLast` carry the deltas since the
 * most recent count of the SKU.
 */
data class WorklistItem(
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
    val isDiscontinued: Boolean = false,
)
