package com.garnevel.core.data.db

/**
 * Timestamp is the only non-null text field; Attempts counts as a Long.
 */
data class BrokeredMessage(
    val BrokeredMessageId: Long,
    val Subscriber: String?,
    val Operation: String?,
    val Entity: String?,
    val RoutingKey: String?,
    val Status: String?,
    val EntityId: String?,
    val Timestamp: String,
    val Processed: String?,
    val Attempts: Long,
    val LastError: String?,
    val LastAttemptAt: String?,
)
