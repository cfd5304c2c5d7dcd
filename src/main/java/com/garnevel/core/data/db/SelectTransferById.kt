package com.garnevel.core.data.db

/**
 * Transfer stored as Json with sync status, direction, drain time and error.
 */
data class SelectTransferById(
    val Json: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?
)
