/*
 * Holds one row's json plus sync fields; the timestamp and error fields may be absent.
 */
package com.garnevel.core.data.db

data class SelectMovementById(
    val json: String,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?,
)
