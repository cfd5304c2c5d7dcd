package com.garnevel.core.data.db

/**
 * Same row shape as SelectMovementById; a null LastSyncError means no error is stored.
 */
data class SelectMovementsByTill(
    val Json: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?,
)
