package com.garnevel.core.litemenu

import java.math.BigDecimal

/**
 * Current credit balance together with the scan price, the preset amounts and the minimum amount.
 */
data class CreditOffer(
    val left: BigDecimal,
    val currency: String,
    val scanPrice: BigDecimal?,
    val presets: List<BigDecimal>,
    val minimum: BigDecimal?,
)
