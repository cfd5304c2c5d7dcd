/*
 * Snapshot of the refund screen that the view model replaces through copy on each change.
 */
package com.garnevel.service.lite.ui.refund

import java.math.BigDecimal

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
     * Processing is allowed only when no refund is running or done, the till is not blocked, and
     * at least one line returns a quantity above zero.
     */
    val canProcess: Boolean
        get() = !busy && !completed && !closedTillBlocked && lines.any { it.returnQty > BigDecimal.ZERO }
}
