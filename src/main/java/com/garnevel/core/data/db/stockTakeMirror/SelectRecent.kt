/*
 * Groups a JSON string with sync status, direction, and nullable drainedTimestamp and
 * lastSyncError fields.
 */
package com.garnevel.core.data.db.stockTakeMirror

data class SelectRecent(
    val json: String,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?
)
