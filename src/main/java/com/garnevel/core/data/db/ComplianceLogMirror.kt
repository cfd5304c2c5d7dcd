package com.garnevel.core.data.db

/**
 * Every column is non-null; Drained is held as a Long, not a Boolean.
 */
@Suppress("PropertyName")
data class ComplianceLogMirror(
    val ComplianceLogId: String,
    val TicketId: String,
    val ProductId: String,
    val Action: String,
    val Json: String,
    val Drained: Long,
    val BatchNo: String
)
