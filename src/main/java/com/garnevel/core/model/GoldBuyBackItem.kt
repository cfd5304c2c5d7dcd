package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

/** One gold article in a buy-back transaction. */
data class GoldBuyBackItem(
    val goldBuyBackItemId: UUID,
    val description: String = "",
    val purityCode: String = "",
    val grossWeightGrams: BigDecimal = BigDecimal.ZERO,
    val deductionGrams: BigDecimal = BigDecimal.ZERO,
    val deductionReason: String? = null,
    val ratePerGram: BigDecimal = BigDecimal.ZERO,
    val goldRateId: UUID? = null,
    val imageStoreId: String? = null,
    val productId: UUID? = null,
    val notes: String? = null,
) {
    /** Net weight = Gross − Deduction (clamped to ≥ 0). */
    val netWeightGrams: BigDecimal get() = (grossWeightGrams - deductionGrams).max(BigDecimal.ZERO)
    /** Amount = NetWeight × RatePerGram. */
    val amount: BigDecimal get() = netWeightGrams * ratePerGram
}
