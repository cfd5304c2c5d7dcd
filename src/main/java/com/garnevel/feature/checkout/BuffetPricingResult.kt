/*
 * Holds a buffet price and overtime rate, both zero by default, plus an optional rule id.
 */
package com.garnevel.feature.checkout

import java.math.BigDecimal
import java.util.UUID

data class BuffetPricingResult(
    val price: BigDecimal = BigDecimal.ZERO,
    val overtimeRate: BigDecimal = BigDecimal.ZERO,
    val buffetPricingRuleId: UUID? = null,
)
