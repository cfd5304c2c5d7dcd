/*
 * Has the same five fields as SelectById, and data-class equality compares all five, including the
 * nullable ones.
 */
package com.garnevel.core.data.db.tableSessionMirror

data class SelectPendingPush(
    val json: String,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?
)
