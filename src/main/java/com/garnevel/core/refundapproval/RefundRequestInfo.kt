/*
 * Describes a refund request with its status string, amount, reason, who decided it (if anyone),
 * quantities keyed by UUID and an optional returned receipt.
 */
package com.garnevel.core.refundapproval

import java.math.BigDecimal
import java.util.UUID

data class RefundRequestInfo(
    val id: UUID,
    val receiptId: UUID,
    val status: String,
    val amount: BigDecimal,
    val reason: String,
    val decidedBy: String?,
    val quantities: Map<UUID, BigDecimal>,
    val returnedReceiptId: UUID? = null,
) {
    /**
     * Each flag is an exact, case-sensitive string match, so an unrecognised status leaves all
     * four false.
     */
    val isPending: Boolean get() = status == "Pending"
    val isApproved: Boolean get() = status == "Approved"
    val isRejected: Boolean get() = status == "Rejected"
    val isCompleted: Boolean get() = status == "Completed"
}
