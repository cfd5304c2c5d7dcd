/*
 * Named product-set slot with optional product and category, a quantity of one by default, and
 * required by default.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

data class ProductSetSlot(
    val name: String = "",
    val productId: UUID? = null,
    val category: String? = null,
    val quantity: BigDecimal = BigDecimal.ONE,
    val isRequired: Boolean = true,
)
