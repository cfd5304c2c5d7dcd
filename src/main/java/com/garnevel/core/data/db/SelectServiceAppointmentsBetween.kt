/*
 * Each instance holds appointment JSON plus sync state; equality compares all five fields.
 */
package com.garnevel.core.data.db

data class SelectServiceAppointmentsBetween(
    val json: String,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?,
)
