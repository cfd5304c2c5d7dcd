/*
 * Immutable quantity tier: minQuantity defaults to zero, while maxQuantity, price and discount
 * fields default to null.
 */
package com.garnevel.core.model

import java.math.BigDecimal

data class QuantityBreakStep(
    val minQuantity: Int = 0,
    val maxQuantity: Int? = null,
    val unitPrice: BigDecimal? = null,
    val discountPercentage: BigDecimal? = null,
    val discountValue: BigDecimal? = null
)
