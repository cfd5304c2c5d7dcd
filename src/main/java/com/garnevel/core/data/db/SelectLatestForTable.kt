/*
 * Carries json text with syncStatus and lastSyncDirection; drainedTimestamp and lastSyncError may
 * be null.
 */
package com.garnevel.core.data.db

data class SelectLatestForTable(
    val json: String,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?,
)
