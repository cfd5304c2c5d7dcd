package com.garnevel.core.data.db

/**
 * Row of JSON text plus sync fields; DrainedTimestamp and LastSyncError may be null.
 */
data class SelectOpenForTable(
    val Json: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?,
)
