package com.garnevel.core.data.db

/**
 * Total is kept as text and HeldOffline as a Long, so convert both before doing arithmetic or
 * truth tests.
 */
data class SelectAll (
    val ParkedTicketId: String,
    val Name: String,
    val LinesJson: String,
    val ItemCount: Long,
    val Total: String,
    val SavedAt: Long,
    val JobStatus: String?,
    val VehiclePlateNo: String?,
    val QueueTicketId: String?,
    val QueueNo: String?,
    val TableSessionId: String?,
    val DroppedOffAt: String?,
    val PromisedAt: String?,
    val HeldOffline: Long
)
