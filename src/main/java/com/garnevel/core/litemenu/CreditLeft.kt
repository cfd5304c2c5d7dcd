package com.garnevel.core.litemenu

import java.math.BigDecimal

/**
 * Remaining credit balance in [currency], with the amount of the last charge when known.
 */
data class CreditLeft(
    val left: BigDecimal,
    val currency: String,
    val lastCharge: BigDecimal? = null,
)
