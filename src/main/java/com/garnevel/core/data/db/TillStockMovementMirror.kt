/*
 * Holds one till stock movement row: JSON plus required till, device, product, type and time, with
 * sync tracking fields.
 */
package com.garnevel.core.data.db

data class TillStockMovementMirror(
    val tillStockMovementId: String,
    val json: String,
    val salesTillId: String,
    val deviceId: String,
    val movementType: String,
    val productId: String,
    val movementTs: String,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?,
)
