package com.garnevel.core.data.db

/**
 * Commission record row for a ticket line item ([CommissionRecordMirror]); Drained is a 0/1 flag.
 */
data class CommissionRecordMirror(
    val commissionRecordId: String,
    val ticketId: String,
    val employeeId: String,
    val productId: String,
    val json: String,
    val drained: Long,
    val lineItemId: String,
    val role: String,
    val kind: String,
)
