package com.garnevel.feature.checkout

import com.garnevel.core.model.LoyaltyEarnBlock
import com.garnevel.core.model.LoyaltyEarnLine
import com.garnevel.core.model.LoyaltyEarnRule
import com.garnevel.core.model.LoyaltyProgram

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate

object LoyaltyEngine {

    /**
     * Validates a redemption request against the customer's balance, the
     * program's minimum and the share of the bill that may be paid with points.
     * Requests above the bill cap are clamped down to it.
     */
    fun previewRedemption(
        program: LoyaltyProgram,
        customerBalance: BigDecimal,
        ticketTotal: BigDecimal,
        requestedPoints: BigDecimal,
    ): LoyaltyRedemptionPreview {
        if (program.redemptionValuePerPoint <= BigDecimal.ZERO) {
            return fail(LoyaltyFailure.RateNotConfigured)
        }
        val balance = customerBalance.max(BigDecimal.ZERO)
        if (balance <= BigDecimal.ZERO) {
            return fail(LoyaltyFailure.NoPoints)
        }
        // Requests above the balance are cut to the balance before the minimum check.
        var points = requestedPoints.min(balance)
        if (points <= BigDecimal.ZERO) {
            return fail(LoyaltyFailure.EnterPoints)
        }
        if (program.minimumRedemptionPoints > BigDecimal.ZERO &&
            points < program.minimumRedemptionPoints
        ) {
            return fail(LoyaltyFailure.BelowMinimum, balance, program.minimumRedemptionPoints)
        }
        val ticket = ticketTotal.max(BigDecimal.ZERO)
        if (ticket <= BigDecimal.ZERO) {
            return fail(LoyaltyFailure.TotalZero, balance)
        }
        // The cap is the lesser of the ticket and its allowed percentage, to cents; ticket 80.00
        // at 25 gives 20.00. A non-positive percentage disables redemption.
        val billCap = ticket.min(
            if (program.maximumRedeemPercentage <= BigDecimal.ZERO) BigDecimal.ZERO
            else (ticket * program.maximumRedeemPercentage).divide(HUNDRED, 2, RoundingMode.HALF_UP),
        )
        if (billCap <= BigDecimal.ZERO) {
            return fail(LoyaltyFailure.NotAllowed, balance)
        }
        val value = (points * program.redemptionValuePerPoint).setScale(2, RoundingMode.HALF_UP)
        if (value > billCap) {
            // Points are derived back from the cap and floored to cents so their value never
            // exceeds it: cap 10.00 at 0.03 per point gives 333.333333, floored to 333.33, worth
            // 10.00.
            val clampedPoints = billCap.divide(program.redemptionValuePerPoint, 6, RoundingMode.HALF_UP)
                .setScale(2, RoundingMode.FLOOR)
            points = clampedPoints
        }
        val allowedValue = (points * program.redemptionValuePerPoint).setScale(2, RoundingMode.HALF_UP)
        if (points <= BigDecimal.ZERO || allowedValue <= BigDecimal.ZERO) {
            return fail(LoyaltyFailure.ExceedsAllowed, balance)
        }
        // Clamping to the bill cap can drop points under the program minimum. The clamped points
        // and cap are returned so the caller can show them.
        if (program.minimumRedemptionPoints > BigDecimal.ZERO &&
            points < program.minimumRedemptionPoints
        ) {
            return fail(LoyaltyFailure.BillCapBelowMinimum, balance, program.minimumRedemptionPoints)
                .copy(pointsToRedeem = points, maximumRedeemAmount = billCap)
        }
        return LoyaltyRedemptionPreview(
            success = true, pointsToRedeem = points, discountAmount = allowedValue,
            currentBalance = balance,
            remainingBalance = (balance - points).max(BigDecimal.ZERO),
            maximumRedeemAmount = billCap,
        )
    }

    /**
     * Single-rate award on the ticket total, for callers without line items.
     */
    fun earnedPoints(
        program: LoyaltyProgram,
        totalAfterTax: BigDecimal,
        tierMultiplier: BigDecimal = BigDecimal.ONE,
    ): BigDecimal {
        if (program.isDiscontinued || totalAfterTax <= BigDecimal.ZERO) return BigDecimal.ZERO
        // A non-positive tier multiplier is treated as no boost.
        val tier = if (tierMultiplier <= BigDecimal.ZERO) BigDecimal.ONE else tierMultiplier
        val block = program.resolveEarnBlock()
        return award(totalAfterTax * tier, block.spendAmount, block)
    }

    /**
     * Per-line award. Each line's amount is weighted by its best matching active
     * rule, and the weighted spend is rescaled to the ticket total. Falls back to
     * a ticket-total award when there are no lines, no active rules or no
     * positive line amounts.
     *
     * Blocks (e.g. "1 point per 10 spent") are counted on the *weighted* total,
     * so a bonus line can still push the customer over a block boundary.
     *
     * Tier multiplier scales uniformly — it represents "loyalty boost" applied
     * to whatever the customer would normally earn.
     */
    fun earnedPoints(
        lines: List<LoyaltyEarnLine>,
        program: LoyaltyProgram,
        rules: List<LoyaltyEarnRule>,
        tierMultiplier: BigDecimal = BigDecimal.ONE,
        ticketTotalAfterTax: BigDecimal? = null,
        businessDate: LocalDate = LocalDate.now(),
    ): BigDecimal {
        if (program.isDiscontinued) return BigDecimal.ZERO
        val tier = if (tierMultiplier <= BigDecimal.ZERO) BigDecimal.ONE else tierMultiplier
        val activeRules = rules.filter { it.isActiveOn(businessDate) }
        val ticketTotal = (ticketTotalAfterTax
            ?: lines.fold(BigDecimal.ZERO) { acc, line -> acc + line.amountAfterTax.max(BigDecimal.ZERO) })
            .max(BigDecimal.ZERO)
        val block = program.resolveEarnBlock()
        // When the ticket total is omitted, the positive line amounts stand in for it; a zero
        // total earns nothing.
        if (ticketTotal <= BigDecimal.ZERO) return BigDecimal.ZERO

        if (lines.isEmpty() || activeRules.isEmpty()) {
            return award(ticketTotal * tier, block.spendAmount, block)
        }

        // Negative line amounts count as zero here and in the weighted spend, so both sides of the
        // rescale match.
        val rawSubtotal = lines.fold(BigDecimal.ZERO) { acc, line -> acc + line.amountAfterTax.max(BigDecimal.ZERO) }
        if (rawSubtotal <= BigDecimal.ZERO) {
            return award(ticketTotal * tier, block.spendAmount, block)
        }
        val weightedSpend = lines.fold(BigDecimal.ZERO) { acc, line ->
            val amount = line.amountAfterTax.max(BigDecimal.ZERO)
            if (amount <= BigDecimal.ZERO) acc
            else {
                val mult = resolveBonus(activeRules, line)
                acc + amount * mult
            }
        }
        // Rescaling by ticketTotal / rawSubtotal is folded into the block division.
        return award(weightedSpend * tier * ticketTotal, rawSubtotal * block.spendAmount, block)
    }

    private fun resolveBonus(
        active: List<LoyaltyEarnRule>,
        line: LoyaltyEarnLine,
    ): BigDecimal {
        // Most specific rule wins; ties go to the higher multiplier.
        val matched = active
            .filter { it.matches(line.productId, line.category) }
            .sortedWith(compareByDescending<LoyaltyEarnRule> { it.specificity }.thenByDescending { it.multiplier })
            .firstOrNull()
        // No match, or a best match with a non-positive multiplier, earns at base rate 1; less
        // specific rules are not tried.
        return matched?.multiplier?.takeIf { it > BigDecimal.ZERO } ?: BigDecimal.ONE
    }

    private fun award(
        spendComponent: BigDecimal,
        spendAmount: BigDecimal,
        block: LoyaltyEarnBlock,
    ): BigDecimal {
        if (!block.isUsable) return BigDecimal.ZERO
        if (spendComponent <= BigDecimal.ZERO || spendAmount <= BigDecimal.ZERO) {
            return BigDecimal.ZERO
        }
        // Partial blocks earn nothing: 29.99 at 10 per block is 2 blocks.
        val blocks = spendComponent.divide(spendAmount, 0, RoundingMode.FLOOR)
        if (blocks <= BigDecimal.ZERO) return BigDecimal.ZERO
        return (blocks * block.pointsAwarded).setScale(2, RoundingMode.HALF_UP)
    }

    private fun fail(
        reason: LoyaltyFailure,
        currentBalance: BigDecimal = BigDecimal.ZERO,
        requiredPoints: BigDecimal = BigDecimal.ZERO,
    ): LoyaltyRedemptionPreview = LoyaltyRedemptionPreview(
        success = false, reason = reason,
        currentBalance = currentBalance, requiredPoints = requiredPoints,
    )

    private val HUNDRED = BigDecimal(100)
}
