package com.garnevel.core.data.db

// Ticket retention row: ticket id with its till id and timestamp.
data class SelectTicketRetentionRows(
    val ticketId: String,
    val tillId: String?,
    val timestamp: String?
)
