/*
 * Holds one result row per brokered message, with its operation, target entity, routing key,
 * attempt count, last error and timestamps.
 */
package com.garnevel.core.data.db

public data class TakeDrainPageForEntities(
    public val brokeredMessageId: kotlin.Long,
    public val operation: kotlin.String?,
    public val entity: kotlin.String?,
    public val entityId: kotlin.String?,
    public val routingKey: kotlin.String?,
    public val attempts: kotlin.Long,
    public val lastError: kotlin.String?,
    public val timestamp: kotlin.String,
    public val lastAttemptAt: kotlin.String?,
)
