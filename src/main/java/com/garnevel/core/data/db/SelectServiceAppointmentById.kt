package com.garnevel.core.data.db

/**
 * Same five columns as SelectServiceAppointmentsBetween, yet a distinct type.
 */
data class SelectServiceAppointmentById(
    val Json: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?,
)
