package com.garnevel.core.wire

/** Conflict payload for a refund against a closed till. */
data class ClosedTillRefundConflict(
    val error: String,
    val returnedReceiptNo: String,
    val message: String,
)
