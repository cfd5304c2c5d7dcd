/*
 * Carries a sale total before and after rounding and their difference.
 */
package com.garnevel.feature.checkout

import java.math.BigDecimal

data class SaleRoundingResult(
    val totalBeforeRounding: BigDecimal,
    val adjustment: BigDecimal,
    val totalAfterRounding: BigDecimal,
)
