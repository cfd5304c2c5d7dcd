package com.garnevel.core.data.db.stallDayMirror

/**
 * Each query row; DrainedTimestamp and LastSyncError may be null, others never.
 */
data class SelectById(
    val Json: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?
)
