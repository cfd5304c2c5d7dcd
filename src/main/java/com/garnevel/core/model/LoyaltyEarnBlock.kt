/*
 * Pairs spend with points awarded; usable only when both exceed zero, so spend 10 with points 0
 * fails.
 */
package com.garnevel.core.model

import java.math.BigDecimal

data class LoyaltyEarnBlock(val spendAmount: BigDecimal, val pointsAwarded: BigDecimal) {
    val isUsable: Boolean
        get() = spendAmount > BigDecimal.ZERO && pointsAwarded > BigDecimal.ZERO
}
