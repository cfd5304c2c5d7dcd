/*
 * One row of JSON with sync status; drain time and error may be null.
 */
package com.garnevel.core.data.db

data class SelectTransferById(
    val json: String,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?
)
