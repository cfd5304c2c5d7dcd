package com.garnevel.core.model

import java.math.BigDecimal

/**
 * A counted cash denomination used in cash operations.
 */
data class CashDenomination(
    val count: Int = 0,
    val amount: BigDecimal = BigDecimal.ZERO,
    val code: String = "",
    val symbol: String = ""
) {
    /**
     * Scale comes from amount, since count converts with scale zero: 20.00 × 3 gives 60.00.
     */
    val total: BigDecimal get() = amount * BigDecimal(count)
}
