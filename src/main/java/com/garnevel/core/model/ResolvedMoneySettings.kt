package com.garnevel.core.model

import java.math.BigDecimal

/**
 * Resolved money settings: rounding increment, tender scope and currency decimal places.
 */
data class ResolvedMoneySettings(
    /** rounding increment */
    val increment: BigDecimal,
    /** scope of tender rounding */
    val tenderScope: String,
    /** currency decimal places */
    val decimalPlaces: Int,
)
