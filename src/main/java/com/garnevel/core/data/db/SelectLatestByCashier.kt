package com.garnevel.core.data.db

/**
 * Row holding the record as JSON text plus its sync state; DrainedTimestamp and LastSyncError may
 * be null.
 */
data class SelectLatestByCashier(
    val Json: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?,
)
