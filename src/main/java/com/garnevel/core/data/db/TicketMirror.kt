package com.garnevel.core.data.db

/**
 * Property names match the table's columns, and only Json and TicketId are non-null.
 */
data class TicketMirror(
    val TicketId: String,
    val Json: String,
    val No: String?,
    val Status: String?,
    val TillId: String?,
    val Timestamp: String?,
)
