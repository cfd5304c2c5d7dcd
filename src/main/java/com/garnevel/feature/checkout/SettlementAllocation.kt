package com.garnevel.feature.checkout

import java.math.BigDecimal

/**
 * One slice of a settlement: an amount and whether it is paid in cash.
 */
data class SettlementAllocation(
    val amount: BigDecimal,
    val isCash: Boolean,
)
