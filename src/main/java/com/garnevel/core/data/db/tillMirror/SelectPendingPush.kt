package com.garnevel.core.data.db.tillMirror

/**
 * Separate type from the tableSessionMirror row of equal shape; they are not interchangeable.
 */
data class SelectPendingPush(
    val Json: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?
)
