package com.garnevel.feature.checkout

import java.math.BigDecimal

/**
 * Loyalty redemption preview. When [success] is false, [reason] tells why; the
 * monetary fields default to zero.
 */
data class LoyaltyRedemptionPreview(
    val success: Boolean,
    val reason: LoyaltyFailure? = null,
    val pointsToRedeem: BigDecimal = BigDecimal.ZERO,
    val discountAmount: BigDecimal = BigDecimal.ZERO,
    val currentBalance: BigDecimal = BigDecimal.ZERO,
    val remainingBalance: BigDecimal = BigDecimal.ZERO,
    val maximumRedeemAmount: BigDecimal = BigDecimal.ZERO,
    val requiredPoints: BigDecimal = BigDecimal.ZERO,
)
