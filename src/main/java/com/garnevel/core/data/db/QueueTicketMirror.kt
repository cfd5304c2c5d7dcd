package com.garnevel.core.data.db

/**
 * TicketId is the only nullable field; every other value is required.
 */
data class QueueTicketMirror(
    val QueueTicketId: String, val StoreId: String, val QueueDate: String, val No: String,
    val TicketId: String?, val Json: String, val Drained: Long,
)
