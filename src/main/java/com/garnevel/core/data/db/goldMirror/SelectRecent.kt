/*
 * Same five columns as SelectPendingPush, declared as a separate type, so values of the two types
 * are not interchangeable.
 */
package com.garnevel.core.data.db.goldMirror

public data class SelectRecent(
    public val json: String,
    public val syncStatus: String,
    public val lastSyncDirection: String,
    public val drainedTimestamp: String?,
    public val lastSyncError: String?,
)
