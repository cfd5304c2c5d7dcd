/*
 * Row carrying a Json body with four sync-tracking columns; drainedTimestamp and lastSyncError may
 * be null.
 */
package com.garnevel.core.data.db.goldMirror

public data class SelectPendingPush(
    public val json: String,
    public val syncStatus: String,
    public val lastSyncDirection: String,
    public val drainedTimestamp: String?,
    public val lastSyncError: String?,
)
