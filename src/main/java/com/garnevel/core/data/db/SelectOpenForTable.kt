/*
 * Plain value holder: json and two sync strings are non-null, while drainedTimestamp and
 * lastSyncError allow null.
 */
package com.garnevel.core.data.db

data class SelectOpenForTable(
    val json: String,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?,
)
