package com.garnevel.feature.checkout

import java.math.BigDecimal
import java.math.RoundingMode

import kotlin.ranges.coerceAtLeast

/**
 * Splits a visit total into the insurer-covered amount and the patient's co-pay.
 */
object InsuranceSplitCalculator {

    private val HUNDRED = BigDecimal("100")

    /**
     * @param total the full amount owed for the visit; negative totals count as zero.
     * @param claim the amount the insurer is reimbursing. Anything outside `0..total` is pulled
     *   back inside that range, so the co-pay is never negative.
     */
    fun split(
        total: BigDecimal,
        claim: BigDecimal,
    ): InsuranceSplit {
        val safeTotal = total.max(BigDecimal.ZERO)
        // The claim is clamped to zero before the total. On a total of 100, a claim of 150 splits
        // 100/0 and a claim of -5 splits 0/100.
        val safeClaim = claim.max(BigDecimal.ZERO).min(safeTotal)
        return InsuranceSplit(
            claimAmount = safeClaim,
            // Derived from the claim rather than computed independently, so the two parts
            // always reconcile to the total.
            copayAmount = safeTotal - safeClaim,
        )
    }

    /**
     * A percentage of the total.
     *
     * @param total the full amount owed for the visit.
     * @param coveragePercent insurer coverage, 0..100. Clamped so a bad rate can't produce a negative
     *   claim or one larger than the sale.
     */
    fun splitByPercentage(
        total: BigDecimal,
        coveragePercent: BigDecimal,
    ): InsuranceSplit {
        val safeTotal = total.max(BigDecimal.ZERO)
        val percent = coveragePercent.max(BigDecimal.ZERO).min(HUNDRED)

        // Round the claim down, so any fraction of a cent falls on the co-pay.
        val byPercent = (safeTotal * percent).divide(HUNDRED).setScale(safeTotal.scale().coerceAtLeast(2), RoundingMode.DOWN)

        // Going through split keeps its clamp and reconcile rule. For example, 33.33 at 50% gives
        // 16.6650, rounded down to a 16.66 claim and a 16.67 co-pay.
        return split(safeTotal, byPercent)
    }

    /**
     * A claim capped at [coverageLimit] (negative limits count as zero), or uncapped when it is null.
     */
    fun splitWithLimit(
        total: BigDecimal,
        claim: BigDecimal,
        coverageLimit: BigDecimal?,
    ): InsuranceSplit {
        // The limit only caps from above; split still handles negatives and any excess over the
        // total. Claim 300, limit 200 and total 250 give 200/50.
        val cappedClaim = if (coverageLimit != null) claim.min(coverageLimit.max(BigDecimal.ZERO)) else claim
        return split(total, cappedClaim)
    }
}
