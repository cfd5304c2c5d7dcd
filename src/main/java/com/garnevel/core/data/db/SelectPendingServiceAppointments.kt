package com.garnevel.core.data.db

/**
 * Has the same shape as the package balance row; DrainedTimestamp and LastSyncError may be null.
 */
data class SelectPendingServiceAppointments(
    val Json: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?,
    val MutationVersion: Long
)
