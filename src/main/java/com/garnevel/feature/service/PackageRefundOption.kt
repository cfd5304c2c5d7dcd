package com.garnevel.feature.service

import java.math.BigDecimal

/**
 * As built by PackageRefundQuote, amount is capped and rounded to two decimals.
 */
data class PackageRefundOption(
    val basis: PackageRefundBasis,
    val amount: BigDecimal,
    /** Set for options only the owner may select, such as `Everything`. */
    val ownerOnly: Boolean = false,
)
