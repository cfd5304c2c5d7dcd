/*
 * Pairs a JSON string with sync status, direction, and nullable drain time and error.
 */
package com.garnevel.core.data.db

data class SelectFailedServiceAppointments(
    val json: String,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?,
)
