/*
 * Immutable credit offer with a balance, currency, per-scan price and preset amounts, where
 * minimum may be null and has no default.
 */
package com.garnevel.core.litesignup

import java.math.BigDecimal

data class CreditOffer(
    val left: BigDecimal,
    val currency: String,
    val scanPrice: BigDecimal,
    val presets: List<BigDecimal>,
    val minimum: BigDecimal?,
)
