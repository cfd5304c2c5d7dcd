/*
 * Row pairing stored JSON with its sync status, direction and nullable error.
 */
package com.garnevel.core.data.db

data class SelectTodayServiceAppointments(
    val json: String,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?
)
