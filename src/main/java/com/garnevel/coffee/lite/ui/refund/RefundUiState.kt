package com.garnevel.coffee.lite.ui.refund

import java.math.BigDecimal

/**
 * Immutable screen state; produce changes with copy() so canProcess, a getter, is re-evaluated
 * against the new values.
 */
data class RefundUiState(
    val loading: Boolean = false,
    val receiptNo: String = "",
    val lines: List<RefundLineUi> = emptyList(),
    val reason: String = "",
    val refundTotal: BigDecimal = BigDecimal.ZERO,
    val busy: Boolean = false,
    val completed: Boolean = false,
    val error: String = "",
    val closedTillBlocked: Boolean = false,
) {
    /**
     * Whether the refund can be processed: not busy, not completed, not blocked by a closed till,
     * and at least one line has a return quantity above zero.
     */
    val canProcess: Boolean
        get() = !busy && !completed && !closedTillBlocked && lines.any { it.returnQty > BigDecimal.ZERO }
}
