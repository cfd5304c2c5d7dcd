/*
 * Holds one till row: its JSON, lookup columns, and sync status, direction, drain time and error.
 */
package com.garnevel.core.data.db

data class TillMirror(
    val salesTillId: String,
    val json: String,
    val no: String?,
    val status: String?,
    val cashierId: String?,
    val tillDate: String?,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?,
)
