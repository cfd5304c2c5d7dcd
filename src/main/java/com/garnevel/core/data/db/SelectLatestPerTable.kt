/*
 * Same five-field shape as the other rows: json, status, direction, and two nullable fields.
 */
package com.garnevel.core.data.db

data class SelectLatestPerTable(
    val json: String,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?,
)
