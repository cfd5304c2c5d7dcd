/*
 * Same columns as SelectTodayServiceAppointments: JSON text plus sync status, direction, drain
 * time, error.
 */
package com.garnevel.core.data.db

data class SelectTodayServiceAppointmentsForEmployee(
    val json: String,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?
)
