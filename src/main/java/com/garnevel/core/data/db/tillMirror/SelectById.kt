package com.garnevel.core.data.db.tillMirror

/**
 * Till select-by-id row; DrainedTimestamp and LastSyncError may be null, timestamp kept as text.
 */
data class SelectById(
    val Json: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?
)
