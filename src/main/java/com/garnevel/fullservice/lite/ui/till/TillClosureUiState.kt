/*
 * Holds the till-closing screen state; the derived values parse the typed amount and compare it
 * against the expected cash.
 */
package com.garnevel.fullservice.lite.ui.till

import com.garnevel.core.model.CashVarianceRule
import com.garnevel.core.model.TillClosureSummary
import com.garnevel.core.posui.till.BlindCount

import java.math.BigDecimal

data class TillClosureUiState(
    val amountText: String = "",
    val expectedCash: BigDecimal? = null,
    val cashVarianceRule: CashVarianceRule = CashVarianceRule(),
    val pendingVarianceConfirm: Boolean = false,
    val blind: BlindCount = BlindCount(),
    val busy: Boolean = false,
    val closed: Boolean = false,
    val closedSummary: TillClosureSummary? = null
) {
    val countedCash: BigDecimal?
        get() = amountText.toBigDecimalOrNull()

    val endingCashEntered: Boolean
        get() = countedCash != null

    /**
     * Counted minus expected, so a negative result means short; null when either side is missing,
     * e.g. 95 counted against 100 expected gives -5.
     */
    val shortOver: BigDecimal?
        get() = countedCash?.let { counted ->
            expectedCash?.let { expected -> counted.subtract(expected) }
        }

    val varianceNeedsConfirmation: Boolean
        get() = shortOver?.let(cashVarianceRule::isSignificant) == true
}
