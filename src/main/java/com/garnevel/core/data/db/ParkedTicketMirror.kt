/*
 * Immutable snapshot of a parked ticket: lines kept as a JSON string, next to a stored item count
 * and total.
 */
package com.garnevel.core.data.db

/**
 * total is kept as a String and heldOffline as a Long, while job, vehicle, queue and table fields
 * are nullable.
 */
data class ParkedTicketMirror(
    val parkedTicketId: String,
    val name: String,
    val linesJson: String,
    val itemCount: Long,
    val total: String,
    val savedAt: Long,
    val jobStatus: String?,
    val vehiclePlateNo: String?,
    val droppedOffAt: String?,
    val promisedAt: String?,
    val queueTicketId: String?,
    val queueNo: String?,
    val tableSessionId: String?,
    val heldOffline: Long,
)
