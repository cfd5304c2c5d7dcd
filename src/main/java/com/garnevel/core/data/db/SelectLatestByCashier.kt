/*
 * Immutable row holder: json text, sync status and direction, plus nullable drainedTimestamp and
 * lastSyncError.
 */
package com.garnevel.core.data.db

data class SelectLatestByCashier(
    val json: String,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?,
)
