package com.garnevel.core.data

/**
 * A parked ticket with its flat lines as JSON, plus the optional job state,
 * vehicle plate and queue / table-session links.
 * All optional fields default to null (and [heldOffline] to false).
 */
data class StoredParkedTicket(
    val id: String,
    val name: String,
    val linesJson: String,
    val itemCount: Long,
    val total: String,
    val savedAt: Long,
    val jobStatus: String? = null,
    val vehiclePlateNo: String? = null,
    val droppedOffAt: String? = null,
    val promisedAt: String? = null,
    /** The originating queue ticket id. null = not from the queue. */
    val queueTicketId: String? = null,
    /** The customer-facing queue number. null when not from the queue. */
    val queueNo: String? = null,
    /** The table session this parked order runs under. null = not from an open table. */
    val tableSessionId: String? = null,
    /** True when the ticket was parked while offline. */
    val heldOffline: Boolean = false,
)
