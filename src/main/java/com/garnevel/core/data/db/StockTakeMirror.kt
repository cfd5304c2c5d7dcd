/*
 * Holds one stock take record, keyed by stockTakeId, as JSON text beside nullable product, status
 * and change-time fields and sync metadata.
 */
package com.garnevel.core.data.db

data class StockTakeMirror(
    val stockTakeId: String,
    val json: String,
    val productId: String?,
    val status: String?,
    val changedTimestamp: String?,
    // Sync metadata
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?
)
