package com.garnevel.core.data.db.cashMovementMirror

/**
 * Query row with only the ids and movement timestamp, not the full record.
 */
public data class SelectDrainedForRetention(
    public val CashMovementId: String,
    public val SalesTillId: String,
    public val MovementTs: String,
)
