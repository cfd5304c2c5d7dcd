/*
 * Immutable record of one promotion's discount line; every field has a default.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

data class PromotionDiscountLine(
    val promotionId: UUID = EMPTY_UUID,
    val name: String = "",
    val amount: BigDecimal = BigDecimal.ZERO,
)
