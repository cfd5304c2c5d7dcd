/*
 * Holds json, syncStatus and lastSyncDirection strings; drainedTimestamp and lastSyncError may be
 * null.
 */
package com.garnevel.core.data.db

data class SelectPendingIncoming(
    val json: String,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?
)
