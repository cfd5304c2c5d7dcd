/*
 * Holds a JSON string plus its sync status and direction, and two nullable text fields.
 */
package com.garnevel.core.data.db.tillMirror

data class SelectById(
    val json: String,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?
)
