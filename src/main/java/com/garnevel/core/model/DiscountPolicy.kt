package com.garnevel.core.model

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * A cashier's discount ceiling. Absent values mean no ceiling of that kind.
 */
data class DiscountPolicy(
    /** From `Employee.discountLimit`. */
    val maxAmount: BigDecimal? = null,
    /** From `Employee.maxDiscountPercentage`. */
    val maxPercentage: BigDecimal? = null,
    /** From `Employee.discountPeriodCount`. */
    val periodCount: Int? = null,
    /** From `Employee.discountPeriodUnit`. */
    val periodUnit: String = "Day",
    /** From `Employee.discountName`. */
    val name: String? = null,
) {

    /** Whether this grant is metered over a period and so needs an online budget. */
    val requiresOnlineBudget: Boolean get() = periodCount != null

    /** Whether any ceiling at all is present. */
    val hasCeiling: Boolean get() = maxAmount != null || maxPercentage != null

    /**
     * Whether a discount of [amount] over a [total] can be applied without authorization.
     *
     * When [keyedPercent] is present (typed as a rate) it must lie between 0 and 100 and the amount
     * must be *exactly* that percentage of the total.
     */
    fun allows(amount: BigDecimal, total: BigDecimal, keyedPercent: BigDecimal? = null): Boolean {
        if (amount.signum() < 0 || amount > total) return false
        if (keyedPercent != null) {
            if (keyedPercent.signum() < 0 || keyedPercent > HUNDRED) return false
            // The amount must equal the keyed share of the total to the cent, e.g. 10% of 45.00 is
            // 4.50, so 4.49 fails.
            if ((total * keyedPercent).divide(HUNDRED, 2, RoundingMode.HALF_UP).compareTo(amount) != 0) {
                return false
            }
        }
        return !requiresApproval(amount, total, keyedPercent)
    }

    /**
     * The receipt reason for a grant: the discount name, followed by the reason with any leading
     * policy or discount name removed.
     */
    fun receiptReason(
        reason: String?,
        discountName: String? = name,
    ): String? {
        val normalizedDiscountName = discountName
            ?.trim()
            ?.takeIf(String::isNotEmpty)
        var displayReason = reason?.trim().orEmpty()

        // Each distinct name is removed once, case-insensitively, e.g. name "Staff" turns "staff -
        // damaged" into "damaged".
        for (duplicate in listOfNotNull(name?.trim()?.takeIf(String::isNotEmpty), normalizedDiscountName).distinct()) {
            when {
                displayReason.equals(duplicate, ignoreCase = true) -> displayReason = ""
                displayReason.startsWith("$duplicate$REASON_SEPARATOR", ignoreCase = true) -> {
                    displayReason = displayReason.substring(duplicate.length + REASON_SEPARATOR.length).trim()
                }
            }
        }

        // Without a discount name the bare reason is used, and an empty reason yields null.
        return normalizedDiscountName?.let { displayName ->
            displayReason.takeIf(String::isNotEmpty)?.let { "$displayName$REASON_SEPARATOR$it" } ?: displayName
        } ?: displayReason.takeIf(String::isNotEmpty)
    }

    /**
     * Whether a discount of [amount] over [total] exceeds this policy's ceilings. A policy with no
     * ceiling never requires approval.
     */
    fun requiresApproval(amount: BigDecimal, total: BigDecimal, keyedPercent: BigDecimal? = null): Boolean {
        // Zero or negative amounts never need approval here, though allows() refuses negatives
        // itself.
        if (amount.signum() <= 0) return false
        val ceiling = maxAmount
        if (ceiling != null && amount > ceiling) return true
        val backstop = maxPercentage ?: return false
        // Without a keyed rate, measure the backstop against the amount's effective rate over this sale.
        val rate = keyedPercent ?: effectiveRate(amount, total) ?: return true // no rate computable → fail safe
        return rate > backstop
    }

    /**
     * The effective rate, unambiguously: only meaningful over a non-empty base. Returns null when it
     * cannot be computed — the caller must then treat the discount as needing authorisation.
     */
    private fun effectiveRate(amount: BigDecimal, total: BigDecimal): BigDecimal? {
        // A zero or negative total gives no rate, which forces approval.
        if (total.signum() <= 0) return null
        // Kept to four places so close rates compare finely, e.g. 1 over 3 gives 33.3333.
        return (amount * HUNDRED).divide(total, 4, RoundingMode.HALF_UP)
    }

    private companion object {
        const val REASON_SEPARATOR = " - "
        val HUNDRED = BigDecimal(100)
    }
}
