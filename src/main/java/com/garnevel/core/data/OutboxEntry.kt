package com.garnevel.core.data

/**
 * A queued outbox entry: `(id, operation, entity, entityId, routingKey, attempts, lastError,
 * queuedAt, lastAttemptAt)`.
 */
data class OutboxEntry(
    val id: Long,
    val operation: String?,
    val entity: String,
    val entityId: String,
    val routingKey: String?,
    val attempts: Int = 0,
    val lastError: String? = null,
    val queuedAt: String? = null,
    val lastAttemptAt: String? = null,
)
