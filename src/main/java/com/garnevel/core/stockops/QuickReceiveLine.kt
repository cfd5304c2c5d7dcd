/*
 * Holds one immutable quick-receive product line, pairing product identity and unit with
 * BigDecimal ordered, received and other quantities, cost and price.
 */
package com.garnevel.core.stockops

import java.math.BigDecimal
import java.util.UUID

/**
 * Returned, waste, own-use and closing-count quantities default to zero and sellingPrice to null,
 * so callers may omit them.
 */
data class QuickReceiveLine(
    val productId: UUID,
    val barcode: String,
    val productCode: String,
    val productName: String,
    val rawProductText: String?,
    val unit: String,
    val isNew: Boolean,
    val quantityOrdered: BigDecimal,
    val quantityReceived: BigDecimal,
    val quantityReturned: BigDecimal = BigDecimal.ZERO,
    val unitCost: BigDecimal,
    val sellingPrice: BigDecimal? = null,
    val wasteQuantity: BigDecimal = BigDecimal.ZERO,
    val ownUseQuantity: BigDecimal = BigDecimal.ZERO,
    val closingCountQuantity: BigDecimal = BigDecimal.ZERO
)
