package com.garnevel.core.data.db

/**
 * Commission record row for a ticket line item ([CommissionRecordMirror]); Drained is a 0/1 flag.
 */
data class CommissionRecordMirror(
    val CommissionRecordId: String,
    val TicketId: String,
    val EmployeeId: String,
    val ProductId: String,
    val Json: String,
    val Drained: Long,
    val LineItemId: String,
    val Role: String,
    val Kind: String,
)
