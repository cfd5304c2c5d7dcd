/*
 * Holds one stall day record, keyed by stallDayId, as JSON text beside nullable store, date,
 * status and opening fields and sync metadata.
 */
package com.garnevel.core.data.db

data class StallDayMirror(
    val stallDayId: String,
    val json: String,
    val storeId: String?,
    val date: String?,
    val status: String?,
    val openedAt: String?,
    // Sync metadata
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?
)
