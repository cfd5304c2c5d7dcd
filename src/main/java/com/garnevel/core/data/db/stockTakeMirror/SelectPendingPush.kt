/*
 * Holds JSON text, sync status and direction; equality compares all five fields, nullable
 * drainedTimestamp and lastSyncError included.
 */
package com.garnevel.core.data.db.stockTakeMirror

data class SelectPendingPush(
    val json: String,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?
)
