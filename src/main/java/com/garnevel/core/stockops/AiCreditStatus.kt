package com.garnevel.core.stockops

import java.math.BigDecimal

/**
 * The tenant's AI-scan credit account.
 *
 * Money is carried as [BigDecimal], never `Double`.
 */
data class AiCreditStatus(
    /** Healthy / Low / Empty. */
    val state: AiCreditState,
    /** Current balance, in [currency]. */
    val balance: BigDecimal,
    /** Display currency code, e.g. `MYR`. */
    val currency: String,
    /** What one scan costs. */
    val typicalScanCharge: BigDecimal,
    /** Whole scans the balance still covers at [typicalScanCharge]. */
    val scansLeft: Int,
    /** Days left, when known. Null otherwise. */
    val daysLeft: Int?,
) {
    /** Format a displayed money value with this account's currency. */
    fun money(amount: BigDecimal): String = formatAiCreditMoney(currency, amount)

    /**
     * With a previous status, balance, typicalScanCharge and daysLeft are kept and the [currency]
     * argument is ignored; only state and scansLeft change. The fallback has zero charge and null
     * daysLeft.
     */
    companion object {
        /**
         * Marks [previous] as Empty with no scans left, or builds a zero-balance Empty
         * status in [currency] when there is no previous status.
         */
        fun emptyFrom(previous: AiCreditStatus?, currency: String): AiCreditStatus =
            previous?.copy(state = AiCreditState.Empty, scansLeft = 0)
                ?: AiCreditStatus(AiCreditState.Empty, BigDecimal.ZERO, currency, BigDecimal.ZERO, 0, null)
    }
}
