package com.garnevel.core.data.db

/**
 * Has the same fields as SelectPendingIncoming but is a separate type, so the two are not
 * interchangeable.
 */
data class SelectPendingOutbound(
    val Json: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?
)
