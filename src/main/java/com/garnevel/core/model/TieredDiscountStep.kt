/*
 * One discount tier: a minimum spend (default zero) plus optional percentage or value.
 */
package com.garnevel.core.model

import java.math.BigDecimal

data class TieredDiscountStep(
    val minSpend: BigDecimal = BigDecimal.ZERO,
    val discountPercentage: BigDecimal? = null,
    val discountValue: BigDecimal? = null,
)
