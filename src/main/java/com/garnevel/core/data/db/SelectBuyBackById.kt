package com.garnevel.core.data.db

/**
 * DrainedTimestamp and LastSyncError may each be null, so callers must handle both.
 */
data class SelectBuyBackById (
    val Json: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?
)
