/*
 * Immutable credit balance held as a BigDecimal with its currency, where lastCharge defaults to
 * null.
 */
package com.garnevel.core.litesignup

import java.math.BigDecimal

data class CreditInfo(
    val left: BigDecimal,
    val currency: String,
    val lastCharge: BigDecimal? = null,
)
