/*
 * Holds one appointment's JSON with its sync status, direction, drain time and error.
 */
package com.garnevel.core.data.db

data class SelectServiceAppointmentById(
    val json: String,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?,
)
