package com.garnevel.core.data.db.goldMirror

/**
 * DrainedTimestamp and LastSyncError may be null; the other three columns never are.
 */
public data class SelectPendingPush(
    public val Json: String,
    public val SyncStatus: String,
    public val LastSyncDirection: String,
    public val DrainedTimestamp: String?,
    public val LastSyncError: String?,
)
