package com.garnevel.core.data.db

/**
 * Data-class equality includes sync metadata, not just StockTakeId and Json.
 */
data class StockTakeMirror(
    val StockTakeId: String,
    val Json: String,
    val ProductId: String?,
    val Status: String?,
    val ChangedTimestamp: String?,
    // Sync metadata
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?
)
