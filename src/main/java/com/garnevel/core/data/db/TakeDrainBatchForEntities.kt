package com.garnevel.core.data.db

/** `takeDrainBatchForEntities` row. */
public data class TakeDrainBatchForEntities(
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
