package com.garnevel.core.data.db

/**
 * Same fields as the other Json rows but a distinct type, not interchangeable.
 */
data class SelectForTableSince(
    val Json: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?,
)
