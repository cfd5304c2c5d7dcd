package com.garnevel.core.data.db

/**
 * `takeDrainPageForEntities` row, with the same columns as `TakeDrainBatchForEntities`.
 */
public data class TakeDrainPageForEntities(
    public val BrokeredMessageId: kotlin.Long,
    public val Operation: kotlin.String?,
    public val Entity: kotlin.String?,
    public val EntityId: kotlin.String?,
    public val RoutingKey: kotlin.String?,
    public val Attempts: kotlin.Long,
    public val LastError: kotlin.String?,
    public val Timestamp: kotlin.String,
    public val LastAttemptAt: kotlin.String?,
)
