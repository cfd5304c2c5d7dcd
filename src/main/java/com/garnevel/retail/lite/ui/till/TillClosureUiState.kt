/*
 * Holds the till-closure screen state; counted cash, short/over and whether confirmation is needed
 * are recomputed from the amount text on each read.
 */
package com.garnevel.retail.lite.ui.till

import com.garnevel.core.model.CashVarianceRule
import com.garnevel.core.model.TillClosureSummary
import com.garnevel.core.posui.till.BlindCount
import java.math.BigDecimal

/** Immutable UI state of the till-closure screen, including the variance decision. */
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
    val countedCash: BigDecimal? get() = amountText.toBigDecimalOrNull()
    val endingCashEntered: Boolean get() = countedCash != null
    /**
     * Counted minus expected: for example, 95.50 counted against 100.00 expected gives -4.50. It
     * is null if either value is missing.
     */
    val shortOver: BigDecimal? get() = countedCash?.let { counted -> expectedCash?.let(counted::subtract) }
    /**
     * False while short/over is null, so missing input never requires confirmation.
     */
    val varianceNeedsConfirmation: Boolean
        get() = shortOver?.let { cashVarianceRule.isSignificant(it) } == true
}
