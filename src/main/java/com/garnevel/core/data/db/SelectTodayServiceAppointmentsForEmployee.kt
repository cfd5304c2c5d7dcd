package com.garnevel.core.data.db

/**
 * Same columns as SelectTodayServiceAppointments; timestamp and error may be null.
 */
data class SelectTodayServiceAppointmentsForEmployee(
    val Json: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?
)
