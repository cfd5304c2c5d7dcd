package com.garnevel.core.data.db

// Ticket retention row: ticket id with its till id and timestamp.
data class SelectTicketRetentionRows(
    val TicketId: String,
    val TillId: String?,
    val Timestamp: String?
)
