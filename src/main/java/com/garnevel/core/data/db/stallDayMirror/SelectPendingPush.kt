package com.garnevel.core.data.db.stallDayMirror

/**
 * Equality compares all five fields, so identical rows are equal.
 */
data class SelectPendingPush(
    val Json: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?
)
