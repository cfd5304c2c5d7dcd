/*
 * Immutable outbox row: a JSON payload with its version and hash, plus state, attempt count and
 * next-attempt time.
 */
package com.garnevel.quickreceive.data

data class ConnectedMappingReplacementOutboxEntity(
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
    val createdAtMillis: Long
)
