package com.garnevel.core.data.db

/**
 * Json, SyncStatus and LastSyncDirection are always present; the drain time and error are
 * optional.
 */
data class SelectLatestPerTable(
    val Json: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?,
)
