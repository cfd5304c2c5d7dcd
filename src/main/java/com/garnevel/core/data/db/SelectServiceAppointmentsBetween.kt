package com.garnevel.core.data.db

/**
 * Equality compares all five fields, including the nullable DrainedTimestamp and LastSyncError.
 */
data class SelectServiceAppointmentsBetween(
    val Json: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?,
)
