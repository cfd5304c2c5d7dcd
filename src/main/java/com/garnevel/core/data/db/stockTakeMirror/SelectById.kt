/*
 * Bundles JSON text with sync status and direction; drainedTimestamp and lastSyncError are
 * nullable fields.
 */
package com.garnevel.core.data.db.stockTakeMirror

data class SelectById(
    val json: String,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?
)
