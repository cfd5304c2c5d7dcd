/*
 * Holds one brokered message record: subscriber, routing and entity fields and status, plus an
 * attempt count, last error and last attempt time.
 */
package com.garnevel.core.data.db

data class BrokeredMessage(
    val brokeredMessageId: Long,
    val subscriber: String?,
    val operation: String?,
    val entity: String?,
    val routingKey: String?,
    val status: String?,
    val entityId: String?,
    val timestamp: String,
    val processed: String?,
    val attempts: Long,
    val lastError: String?,
    val lastAttemptAt: String?,
)
