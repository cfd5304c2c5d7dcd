/*
 * Holds a product's id, name, quantity and amount, and every field has a default value.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

data class TillClosureNonGoodsSummary(
    val productId: UUID = EMPTY_UUID,
    val name: String = "",
    val quantity: BigDecimal = BigDecimal.ZERO,
    val amount: BigDecimal = BigDecimal.ZERO
)
