package com.garnevel.feature.checkout

import com.garnevel.core.model.OrganizationMoneySettings

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Derives a sale's rounding adjustment from the organization's money settings,
 * resolved for an explicit country code.
 */
object SaleRounding {
    /**
     * Resolve the rounding for a checkout. Non-tender credit and non-cash
     * allocations are excluded from the rounding basis. In split mode, cash
     * rounding applies when the active tender is cash, or when the last
     * allocation is cash and the allocations cover the remaining amount due.
     */
    fun forCheckout(
        totalBeforeRounding: BigDecimal,
        country: String?,
        nonTenderCredit: BigDecimal = BigDecimal.ZERO,
        allocations: List<SettlementAllocation> = emptyList(),
        activeTenderIsCash: Boolean,
        splitMode: Boolean,
        moneySettings: OrganizationMoneySettings = OrganizationMoneySettings(),
    ): SaleRoundingResult {
        require(totalBeforeRounding.signum() >= 0) { "Sale total cannot be negative." }
        require(nonTenderCredit.signum() >= 0) { "Non-tender credit cannot be negative." }
        require(allocations.all { it.amount.signum() >= 0 }) {
            "Settlement allocations cannot be negative."
        }
        // Cash allocations are left out, so only credit and non-cash tenders form the basis that
        // is kept unrounded.
        val nonCashPaid = nonTenderCredit + allocations.asSequence()
            .filterNot { it.isCash }
            .fold(BigDecimal.ZERO) { sum, entry -> sum + entry.amount }
        // Outside split mode, the active tender alone decides whether cash settles the remainder.
        if (!splitMode) {
            return calculate(
                totalBeforeRounding = totalBeforeRounding,
                country = country,
                nonCashPaid = nonCashPaid,
                cashSettlesRemainder = activeTenderIsCash,
                moneySettings = moneySettings,
            )
        }

        // First decide whether the allocations close the cash remainder; the
        // final rounding mode is then derived from that outcome.
        val unroundedPolicy = calculate(
            totalBeforeRounding = totalBeforeRounding,
            country = country,
            nonCashPaid = nonCashPaid,
            cashSettlesRemainder = true,
            moneySettings = moneySettings,
        )
        // The allocation total counts cash and non-cash allocations alike.
        val allocationTotal = allocations.fold(BigDecimal.ZERO) { sum, entry ->
            sum + entry.amount
        }
        // Credit larger than the rounded total would make this negative, so it is clamped at zero.
        val remainingDue = (
            unroundedPolicy.totalAfterRounding - nonTenderCredit
            ).max(BigDecimal.ZERO)
        val lastAllocation = allocations.lastOrNull()
        // An empty allocation list never finishes in cash.
        val finishesCash = lastAllocation?.isCash == true &&
            allocationTotal >= remainingDue
        return calculate(
            totalBeforeRounding = totalBeforeRounding,
            country = country,
            nonCashPaid = nonCashPaid,
            cashSettlesRemainder = activeTenderIsCash || finishesCash,
            moneySettings = moneySettings,
        )
    }

    fun calculate(
        totalBeforeRounding: BigDecimal,
        country: String?,
        nonCashPaid: BigDecimal = BigDecimal.ZERO,
        cashSettlesRemainder: Boolean = false,
        moneySettings: OrganizationMoneySettings = OrganizationMoneySettings(),
    ): SaleRoundingResult {
        require(totalBeforeRounding.signum() >= 0) { "Sale total cannot be negative." }
        require(nonCashPaid.signum() >= 0) { "Non-cash payment cannot be negative." }
        // A zero total or zero increment returns unchanged; the increment check also avoids
        // dividing by zero in nearest.
        if (totalBeforeRounding.signum() == 0) return exact(totalBeforeRounding)
        val rules = moneySettings.resolve(country)
        if (rules.increment.signum() == 0) return exact(totalBeforeRounding)
        // "AllCounterPayments" rounds the whole total; "CashOnly" rounds only the
        // cash remainder, and only when cash settles it.
        val shouldRound =
            rules.tenderScope == "AllCounterPayments" ||
                (rules.tenderScope == "CashOnly" && cashSettlesRemainder)
        if (!shouldRound) return exact(totalBeforeRounding)
        // CashOnly keeps the non-cash part exact and clamps it to the total, so overpaid credit
        // leaves nothing to round.
        val nonCashBasis = if (rules.tenderScope == "AllCounterPayments") {
            BigDecimal.ZERO
        } else {
            nonCashPaid.max(BigDecimal.ZERO).min(totalBeforeRounding)
        }
        val remaining = totalBeforeRounding - nonCashBasis
        val roundedRemaining = nonCashBasis + nearest(
            amount = remaining,
            increment = rules.increment,
        )
        // May be negative. With total 10.02, non-cash 4.00 and increment 0.05, 6.02 rounds to
        // 6.00, giving 10.00 and adjustment -0.02.
        val adjustment = roundedRemaining - totalBeforeRounding
        return SaleRoundingResult(
            totalBeforeRounding = totalBeforeRounding,
            adjustment = adjustment,
            totalAfterRounding = roundedRemaining,
        )
    }

    /**
     * The amount due at the counter for the full sale, with no non-cash payments
     * and rounding only when the policy rounds all counter payments.
     */
    fun counterPayable(
        total: BigDecimal,
        country: String?,
        moneySettings: OrganizationMoneySettings,
    ): BigDecimal =
        calculate(
            totalBeforeRounding = total,
            country = country,
            nonCashPaid = BigDecimal.ZERO,
            cashSettlesRemainder = false,
            moneySettings = moneySettings,
        ).totalAfterRounding

    /** Apply an already decided rounding adjustment to a sale total. */
    fun frozen(
        totalBeforeRounding: BigDecimal,
        adjustment: BigDecimal,
    ): SaleRoundingResult {
        // Money settings are not consulted; a negative adjustment is allowed only while the
        // rounded total stays non-negative.
        require(totalBeforeRounding.signum() >= 0) { "Sale total cannot be negative." }
        val totalAfterRounding = totalBeforeRounding + adjustment
        require(totalAfterRounding.signum() >= 0) { "Rounded sale total cannot be negative." }
        return SaleRoundingResult(
            totalBeforeRounding = totalBeforeRounding,
            adjustment = adjustment,
            totalAfterRounding = totalAfterRounding,
        )
    }

    private fun exact(total: BigDecimal) =
        SaleRoundingResult(totalBeforeRounding = total, adjustment = BigDecimal.ZERO, totalAfterRounding = total)


    /**
     * Rounds half-up to whole increments: 10.03 / 0.05 = 200.6 -> 201 -> 10.05, at scale max(2, 2)
     * = 2.
     */
    private fun nearest(amount: BigDecimal, increment: BigDecimal): BigDecimal {
        return amount.divide(increment, 0, RoundingMode.HALF_UP)
            .multiply(increment)
            .setScale(maxOf(amount.scale(), increment.scale()))
    }

}
