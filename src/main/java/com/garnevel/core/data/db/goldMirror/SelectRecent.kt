package com.garnevel.core.data.db.goldMirror

/**
 * Same columns as SelectPendingPush but a separate type, so they are not interchangeable.
 */
public data class SelectRecent(
    public val Json: String,
    public val SyncStatus: String,
    public val LastSyncDirection: String,
    public val DrainedTimestamp: String?,
    public val LastSyncError: String?,
)
