/*
 * Immutable snapshot of the refund screen, where canProcess is true only when the screen is not
 * busy, not completed and not blocked by a closed till, and some line returns a positive quantity.
 */
package com.garnevel.mixedrice.lite.ui.refund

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
    val canProcess: Boolean
        get() = !busy && !completed && !closedTillBlocked && lines.any { it.returnQty > BigDecimal.ZERO }
}
