/*
 * Holds the till-closing screen's keypad text, expected cash, variance rule, blind-count state and
 * close progress, and derives the counted amount and short/over from them on each read.
 */
package com.garnevel.qsr.lite.ui.till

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
    val closedSummary: TillClosureSummary? = null,
) {
    val countedCash: BigDecimal? get() = amountText.toBigDecimalOrNull()
    val endingCashEntered: Boolean get() = countedCash != null
    /**
     * Null unless both amounts are known; counted 95.50 against expected 100 gives -4.50, a
     * shortage.
     */
    val shortOver: BigDecimal? get() = countedCash?.let { counted -> expectedCash?.let { expected -> counted - expected } }
    /**
     * False when either amount is missing, so only a computable variance can demand confirmation.
     */
    val varianceNeedsConfirmation: Boolean get() = shortOver?.let(cashVarianceRule::isSignificant) == true
}
