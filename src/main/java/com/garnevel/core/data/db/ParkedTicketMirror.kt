package com.garnevel.core.data.db

/**
 * Total is stored as text, and the job, vehicle, queue and table fields may be null.
 */
data class ParkedTicketMirror(
    val ParkedTicketId: String,
    val Name: String,
    val LinesJson: String,
    val ItemCount: Long,
    val Total: String,
    val SavedAt: Long,
    val JobStatus: String?,
    val VehiclePlateNo: String?,
    val DroppedOffAt: String?,
    val PromisedAt: String?,
    val QueueTicketId: String?,
    val QueueNo: String?,
    val TableSessionId: String?,
    val HeldOffline: Long,
)
