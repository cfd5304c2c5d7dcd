/*
 * Holds one row per parked ticket: its lines as JSON text, item count, total and save time.
 */
package com.garnevel.core.data.db

/**
 * The job, vehicle, queue and table fields may be null, and heldOffline is a Long.
 */
data class SelectAll (
    val parkedTicketId: String,
    val name: String,
    val linesJson: String,
    val itemCount: Long,
    val total: String,
    val savedAt: Long,
    val jobStatus: String?,
    val vehiclePlateNo: String?,
    val queueTicketId: String?,
    val queueNo: String?,
    val tableSessionId: String?,
    val droppedOffAt: String?,
    val promisedAt: String?,
    val heldOffline: Long
)
