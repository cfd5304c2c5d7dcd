package com.garnevel.retail.lite.ui.refund

import com.garnevel.core.refundapproval.RefundApproval
import com.garnevel.core.refundapproval.RefundApprovalCheck
import java.math.BigDecimal

/** Input + result state for the refund screen. */
data class RefundUiState(
    val loading: Boolean = false,
    // Entry
    val receiptNo: String = "",
    // Loaded sale
    val lines: List<RefundLineUi> = emptyList(),
    val reason: String = "",
    // Live refund total
    val refundTotal: BigDecimal = BigDecimal.ZERO,
    // Processing / result
    val busy: Boolean = false,
    val completed: Boolean = false,
    val error: String = "",
    // True while the till is closed; blocks the refund.
    val closedTillBlocked: Boolean = false,
    // The refund approval gate and the result of its latest check.
    val approval: RefundApproval = RefundApproval(),
    val approvalCheck: RefundApprovalCheck? = null,
) {
    /** Hard-stop gate: nothing returned, the process is in flight, done, the
     * till is closed, or the approval holds the refund. */
    val canProcess: Boolean
        get() = !busy && !completed && !closedTillBlocked &&
            lines.any { it.returnQty > BigDecimal.ZERO } && !approval.holdsRefund
}
