/*
 * Gives a JSON record with its sync columns, where only the drained time and last error can be
 * null.
 */
package com.garnevel.core.data.db

data class SelectByGroup (
    val json: String,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?
)
