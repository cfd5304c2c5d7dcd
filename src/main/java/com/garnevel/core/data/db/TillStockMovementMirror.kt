package com.garnevel.core.data.db

/**
 * The sales till, device, product, movement type and time are all required, and only the drain and
 * error fields may be null.
 */
data class TillStockMovementMirror(
    val TillStockMovementId: String,
    val Json: String,
    val SalesTillId: String,
    val DeviceId: String,
    val MovementType: String,
    val ProductId: String,
    val MovementTs: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?,
)
