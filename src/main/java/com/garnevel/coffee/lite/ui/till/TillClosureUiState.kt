/*
 * Holds the till closure screen's state. The counted cash and its variance are computed from the
 * typed text each time they are read, never stored.
 */
package com.garnevel.coffee.lite.ui.till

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
    /**
     * Null while the text is empty or cannot be parsed, so nothing counts as entered yet.
     */
    val countedCash: BigDecimal? get() = amountText.toBigDecimalOrNull()

    val endingCashEntered: Boolean get() = countedCash != null

    /**
     * Counted minus expected, so a negative value is a shortage: counted 95 against expected 100
     * gives -5. Null when either amount is missing.
     */
    val shortOver: BigDecimal? get() =
        countedCash?.let { counted ->
            expectedCash?.let { counted - it }
        }

    /**
     * The comparison with true turns a missing variance into false, so no confirmation is asked
     * for.
     */
    val varianceNeedsConfirmation: Boolean get() =
        shortOver?.let(cashVarianceRule::isSignificant) == true
}
