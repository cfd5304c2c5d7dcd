package com.garnevel.core.stockops

import java.math.BigDecimal
import java.util.UUID

/** One expected quick-receive line together with its product match. */
data class QuickReceiveExpectedLine(
    val productId: UUID,
    val barcode: String?,
    val productCode: String,
    val productName: String,
    val rawProductText: String?,
    val expectedQuantity: BigDecimal,
    val expectedReturnQuantity: BigDecimal = BigDecimal.ZERO,
    val unitCost: BigDecimal,
    val matchStatus: String,
    val suggestedProductId: UUID?,
    val suggestedProductName: String?,
    val matchScore: Int? = null,
    val catalogueCost: BigDecimal? = null,
    val sellingPrice: BigDecimal? = null,
    val suggestions: List<QuickReceiveMatchSuggestion> = emptyList(),
)
