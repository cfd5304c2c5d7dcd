package com.garnevel.core.refundapproval

import java.util.UUID

/** What a payment button is paying, and under which reference. */
data class RefundPayout(
    /** The approval state the payment goes out under. */
    val approval: RefundApproval,
    /** The approved request this payment pays, or null when there is none. */
    val payable: RefundRequestInfo?,
    /** The reference this payment's outcome is recorded under, or null when none is set. */
    val refundId: UUID? = null,
)
