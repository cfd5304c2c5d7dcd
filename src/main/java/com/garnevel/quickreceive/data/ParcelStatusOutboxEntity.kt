package com.garnevel.quickreceive.data

/** A parcel status update queued in the outbox. */
data class ParcelStatusOutboxEntity(
    val operationId: String,
    val inboundShipmentId: String,
    val payloadJson: String,
    val state: String,
    val attemptCount: Int,
    val nextAttemptAtMillis: Long,
    val error: String?,
    val createdAtMillis: Long
)
