/*
 * Pairs a JSON string with its sync status and direction; drainedTimestamp and lastSyncError may
 * be null.
 */
package com.garnevel.core.data.db.stallDayMirror

data class SelectById(
    val json: String,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?
)
