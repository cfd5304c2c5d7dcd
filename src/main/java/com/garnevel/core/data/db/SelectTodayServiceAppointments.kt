package com.garnevel.core.data.db

/**
 * Stored Json plus sync state; drain timestamp and last error may be null.
 */
data class SelectTodayServiceAppointments(
    val Json: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?
)
