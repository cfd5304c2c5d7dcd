/*
 * Holds one queue ticket's identifiers, raw JSON and drained value, where ticketId may be null.
 */
package com.garnevel.core.data.db

data class QueueTicketMirror(
    val queueTicketId: String, val storeId: String, val queueDate: String, val no: String,
    val ticketId: String?, val json: String, val drained: Long,
)
