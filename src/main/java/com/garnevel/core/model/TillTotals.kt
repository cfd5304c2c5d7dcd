/*
 * Till takings, split into payment summaries and app-order cash, plus counts.
 */
package com.garnevel.core.model

import java.math.BigDecimal

data class TillTotals(
    val totalCollected: BigDecimal = BigDecimal.ZERO,
    val payments: List<TillClosurePaymentSummary> = emptyList(),
    val transactionCount: Int = 0,
    val appOrderCash: BigDecimal = BigDecimal.ZERO,
    val appOrderCashCount: Int = 0
) {
    /**
     * True only when there are no payment summaries and app-order cash is zero; signum ignores
     * scale, so 0.00 counts as zero.
     */
    val isEmpty: Boolean
        get() = payments.isEmpty() && appOrderCash.signum() == 0
}
