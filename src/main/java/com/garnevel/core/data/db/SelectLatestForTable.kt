package com.garnevel.core.data.db

/**
 * Same row shape as SelectLatestByCashier; readers must handle a null drain time or error.
 */
data class SelectLatestForTable(
    val Json: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?,
)
