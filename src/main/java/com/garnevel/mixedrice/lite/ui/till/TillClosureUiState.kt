/*
 * Holds the till closure screen's input and flags. The counted cash, its difference from the
 * expected cash and whether that difference needs confirming are all derived from the typed amount
 * text each time they are read.
 */
package com.garnevel.mixedrice.lite.ui.till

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
    val countedCash: BigDecimal?
        get() = amountText.toBigDecimalOrNull()

    val endingCashEntered: Boolean
        get() = countedCash != null

    /**
     * Counted minus expected, so 95 counted against 100 expected gives -5; null until both values
     * are known.
     */
    val shortOver: BigDecimal?
        get() {
            val counted = countedCash ?: return null
            val expected = expectedCash ?: return null
            return counted - expected
        }

    val varianceNeedsConfirmation: Boolean
        get() {
            val variance = shortOver ?: return false
            return cashVarianceRule.isSignificant(variance)
        }
}
