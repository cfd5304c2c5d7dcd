/*
 * Decides whether a loyalty program is active on a date, and turns its earning fields into a
 * spend-to-points earn block. resolveEarnBlock keeps the stored spendAmount/pointsAwarded pair
 * when it matches pointsPerCurrency to six decimals. Otherwise it rebuilds a pair from the rate.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.util.UUID

data class LoyaltyProgram(
    val loyaltyProgramId: UUID = EMPTY_UUID,
    val programCode: String = "",
    val name: String = "",
    val isDiscontinued: Boolean = false,
    val pointsPerCurrency: BigDecimal = BigDecimal.ONE,
    val spendAmount: BigDecimal = BigDecimal.ONE,
    val pointsAwarded: BigDecimal = BigDecimal.ONE,
    val redemptionValuePerPoint: BigDecimal = BigDecimal("0.01"),
    val minimumRedemptionPoints: BigDecimal = BigDecimal.ZERO,
    val maximumRedeemPercentage: BigDecimal = BigDecimal("100"),
    val effectiveDateFrom: LocalDate? = null,
    val effectiveDateUntil: LocalDate? = null,
) {
    /**
     * Both date bounds are inclusive, so a program is active on its start and end dates, and a
     * null bound leaves that side open.
     */
    fun isActiveOn(date: LocalDate): Boolean {
        if (isDiscontinued) return false
        if (effectiveDateFrom != null && effectiveDateFrom.isAfter(date)) return false
        if (effectiveDateUntil != null && effectiveDateUntil.isBefore(date)) return false
        return true
    }

    fun resolveEarnBlock(): LoyaltyEarnBlock {
        // Example: spend 10, points 25, rate 2.5 gives 25/10 = 2.500000, which equals the rate, so
        // the stored pair is kept.
        if (
            spendAmount.compareTo(BigDecimal.ZERO) > 0 &&
            pointsAwarded.compareTo(BigDecimal.ZERO) > 0 &&
            pointsAwarded.divide(spendAmount, 6, RoundingMode.HALF_UP)
                .compareTo(pointsPerCurrency.setScale(6, RoundingMode.HALF_UP)) == 0
        ) {
            return LoyaltyEarnBlock(spendAmount, pointsAwarded)
        }

        // A zero or negative rate yields an all-zero block.
        if (pointsPerCurrency.compareTo(BigDecimal.ZERO) <= 0) {
            return LoyaltyEarnBlock(BigDecimal.ZERO, BigDecimal.ZERO)
        }

        // Find the smallest whole point count whose spend (to 2 decimals) maps back exactly to the rate.
        var candidatePoints = BigDecimal.ONE
        while (candidatePoints.compareTo(LOYALTY_MAX_REBUILD_POINTS) <= 0) {
            // Example: at rate 2.5, one point gives spend 0.40, and 0.40×2.5 = 1.000 equals 1
            // under compareTo, so the block is (0.40, 1).
            val candidateSpend = candidatePoints.divide(pointsPerCurrency, 2, RoundingMode.HALF_UP)
            if (
                candidateSpend.compareTo(BigDecimal.ZERO) > 0 &&
                candidateSpend.multiply(pointsPerCurrency).compareTo(candidatePoints) == 0
            ) {
                return LoyaltyEarnBlock(candidateSpend, candidatePoints)
            }
            candidatePoints = candidatePoints.add(BigDecimal.ONE)
        }

        // If no candidate up to the limit fits, one currency unit earns the raw rate.
        return LoyaltyEarnBlock(BigDecimal.ONE, pointsPerCurrency)
    }
}
