package com.garnevel.core.data.db.stockTakeMirror

/**
 * Only DrainedTimestamp and LastSyncError are nullable; callers must handle null.
 */
data class SelectById(
    val Json: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?
)
