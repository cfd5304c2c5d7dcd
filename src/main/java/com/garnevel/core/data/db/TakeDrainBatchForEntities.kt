package com.garnevel.core.data.db

/** `takeDrainBatchForEntities` row. */
public data class TakeDrainBatchForEntities(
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
