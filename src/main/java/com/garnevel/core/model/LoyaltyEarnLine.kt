/*
 * One line's product, optional category and after-tax amount, with a default for every field.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

data class LoyaltyEarnLine(
    val productId: UUID = EMPTY_UUID,
    val category: String? = null,
    val amountAfterTax: BigDecimal = BigDecimal.ZERO,
)
