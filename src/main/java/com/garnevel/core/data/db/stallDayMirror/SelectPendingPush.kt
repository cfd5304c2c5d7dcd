/*
 * Carries a JSON string with sync status and direction, plus nullable drainedTimestamp and
 * lastSyncError values.
 */
package com.garnevel.core.data.db.stallDayMirror

data class SelectPendingPush(
    val json: String,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?
)
