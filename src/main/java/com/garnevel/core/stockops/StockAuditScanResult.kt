/*
 * Holds the result of scanning a barcode in a stock audit: whether a product matched, its
 * expected, counted and variance quantities, movement since the last stock take, and pack and
 * pricing details.
 */
package com.garnevel.core.stockops

import java.math.BigDecimal
import java.util.UUID

/**
 * Product code, name and scanned barcode are non-null even when productId is null, so a failed
 * lookup still carries these strings.
 */
data class StockAuditScanResult(
    val found: Boolean,
    val error: String?,
    val productId: UUID?,
    val productCode: String,
    val productName: String,
    val category: String?,
    val scannedBarcode: String,
    val stockTakeId: UUID?,
    val computedStock: BigDecimal,
    val expectedUnit: BigDecimal,
    val countedUnit: BigDecimal?,
    val varianceUnit: BigDecimal,
    val status: String,
    val lastStockTakeDate: String?,
    val lastCountedUnit: BigDecimal?,
    val soldSinceLast: BigDecimal,
    val purchasedSinceLast: BigDecimal,
    val movementSinceDate: String?,
    val unitCost: BigDecimal,
    val packFactor: BigDecimal = BigDecimal.ONE,    // how many base units per pack
    val packLabel: String? = null,
    val sellingPrice: BigDecimal? = null,
    val retiredReason: StockScanRetiredReason? = null,
) {
    /**
     * Only a factor above 1 counts as a pack: the default of 1 gives false, 12 gives true.
     */
    val isPack: Boolean get() = packFactor > BigDecimal.ONE
}
