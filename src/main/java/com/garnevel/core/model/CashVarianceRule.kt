package com.garnevel.core.model

import java.math.BigDecimal

/**
 * Cash-variance loss-prevention policy. When a drawer is reconciled, the counted
 * total is compared to the system total and the difference is judged against this rule.
 *
 * [enabled] toggles the whole rule; a variance only counts as significant when
 * its absolute amount exceeds [tolerance]. [blindCount] is the blind cash count toggle.
 */
data class CashVarianceRule(
    val enabled: Boolean = true,
    val tolerance: BigDecimal = DEFAULT_TOLERANCE,
    val blindCount: Boolean = true,
) {
    /** Whether [shortOver] (the signed over/short amount) is significant under this rule. */
    fun isSignificant(shortOver: BigDecimal): Boolean =
        enabled && shortOver.abs() > tolerance

    /**
     * The comparison is strict, so with the default tolerance of 50 a shortOver of -50 or 50 is
     * not significant, while 50.01 is; a disabled rule never flags anything.
     */
    companion object {
        /** Settings key carrying the loss-prevention policy. */
        const val SETTING_KEY = "pos.loss-prevention.policy"

        /** Default tolerance: counts inside this band on either side are not significant. */
        val DEFAULT_TOLERANCE: BigDecimal = BigDecimal("50")
    }
}
