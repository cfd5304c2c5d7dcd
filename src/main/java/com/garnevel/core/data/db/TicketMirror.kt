/*
 * Holds one ticket row: its JSON body plus nullable lookup columns.
 */
package com.garnevel.core.data.db

data class TicketMirror(
    val ticketId: String,
    val json: String,
    val no: String?,
    val status: String?,
    val tillId: String?,
    val timestamp: String?,
)
