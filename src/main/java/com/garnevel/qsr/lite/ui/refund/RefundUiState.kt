package com.garnevel.qsr.lite.ui.refund

import java.math.BigDecimal

/** Refund-entry / process UI state. */
data class RefundUiState(
    val loading: Boolean = false,
    val receiptNo: String = "",
    val lines: List<RefundLineUi> = emptyList(),
    val reason: String = "",
    val refundTotal: BigDecimal = BigDecimal.ZERO,
    val busy: Boolean = false,
    val completed: Boolean = false,
    val error: String = "",
    // True when the till is closed and the refund is blocked.
    val closedTillBlocked: Boolean = false,
) {
    /**
     * Needs at least one line with a positive returnQty, so an empty list or all-zero quantities
     * keep processing disabled.
     */
    val canProcess: Boolean get() = !busy && !completed && !closedTillBlocked &&
        lines.any { it.returnQty > BigDecimal.ZERO }
}
