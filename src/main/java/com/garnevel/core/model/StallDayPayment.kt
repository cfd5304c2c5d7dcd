/*
 * Payment entry pairing a method label with an amount that defaults to zero.
 */
package com.garnevel.core.model

import java.math.BigDecimal

data class StallDayPayment(
    val method: String = "",
    val amount: BigDecimal = BigDecimal.ZERO,
)
