package com.garnevel.core.data.db

/**
 * DrainedTimestamp and LastSyncError may be null; the other three never are.
 */
data class SelectRecentByStore(
    val Json: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?,
)
