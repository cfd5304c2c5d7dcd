package com.garnevel.core.data.db.stockTakeMirror

/**
 * Rows with equal field values compare equal and share hashCode.
 */
data class SelectPendingPush(
    val Json: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?
)
