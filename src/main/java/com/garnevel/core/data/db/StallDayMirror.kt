package com.garnevel.core.data.db

/**
 * Only StallDayId, Json, SyncStatus and LastSyncDirection are non-nullable here.
 */
data class StallDayMirror(
    val StallDayId: String,
    val Json: String,
    val StoreId: String?,
    val Date: String?,
    val Status: String?,
    val OpenedAt: String?,
    // Sync metadata
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?
)
