/*
 * Matches tillMirror SelectById field for field; drainedTimestamp and lastSyncError can be null.
 */
package com.garnevel.core.data.db.tillMirror

data class SelectPendingPush(
    val json: String,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?
)
