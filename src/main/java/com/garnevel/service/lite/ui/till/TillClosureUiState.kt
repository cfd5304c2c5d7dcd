/*
 * Holds the till-closure screen state: the keypad text, the expected cash and the variance rule,
 * with the counted amount, its difference from expected cash, and the need for variance
 * confirmation all derived from them on each read.
 */
package com.garnevel.service.lite.ui.till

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
     * Counted minus expected, so 95.00 counted against 100.00 expected gives -5.00; null when
     * either value is missing, which also means no variance confirmation is asked for.
     */
    val shortOver: BigDecimal?
        get() = countedCash?.let { counted ->
            expectedCash?.let { counted.subtract(it) }
        }

    val varianceNeedsConfirmation: Boolean
        get() = shortOver?.let { cashVarianceRule.isSignificant(it) } == true
}
