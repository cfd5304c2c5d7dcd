package com.garnevel.core.data.db

/**
 * SyncStatus and LastSyncDirection are plain strings; DrainedTimestamp is text, not a parsed time.
 */
data class SelectMovementById(
    val Json: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?,
)
