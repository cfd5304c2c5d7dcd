/*
 * Holds one queued operation with its payload, hash and version, a state string, an attempt count
 * and next-attempt time.
 */
package com.garnevel.quickreceive.data

data class ConnectedReceiveOutboxEntity(
    val operationId: String,
    val accountNo: String,
    val aggregateKey: String,
    val payloadVersion: Int,
    val payloadHash: String,
    val payloadJson: String,
    val state: String,
    val attemptCount: Int,
    val nextAttemptAtMillis: Long,
    val error: String?,
    val createdAtMillis: Long,
)
