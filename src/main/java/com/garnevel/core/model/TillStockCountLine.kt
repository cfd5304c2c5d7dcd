/*
 * Records one product's counted till stock against its expected quantity and derives their signed
 * difference.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

data class TillStockCountLine(
    val productId: UUID,
    val code: String? = null,
    val name: String? = null,
    val countedQuantity: BigDecimal = BigDecimal.ZERO,
    val expectedQuantity: BigDecimal? = null,
    val varianceReason: String? = null,
) {
    /**
     * Counted minus expected, so 5 counted against 7 expected gives -2; null without an expected
     * quantity.
     */
    val variance: BigDecimal?
        get() = expectedQuantity?.let { countedQuantity.subtract(it) }

    /**
     * Uses signum, so a variance of 0.00 counts as none.
     */
    val hasVariance: Boolean
        get() = variance?.let { it.signum() != 0 } ?: false
}
