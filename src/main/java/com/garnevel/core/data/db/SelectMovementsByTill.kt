/*
 * Value class whose equality compares all five fields: json, syncStatus, lastSyncDirection,
 * drainedTimestamp, lastSyncError.
 */
package com.garnevel.core.data.db

data class SelectMovementsByTill(
    val json: String,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?,
)
