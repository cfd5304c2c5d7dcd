package com.garnevel.core.data.db.tableSessionMirror

/**
 * Same fields as SelectById but a distinct type, so rows need explicit copying between them.
 */
data class SelectPendingPush(
    val Json: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?
)
