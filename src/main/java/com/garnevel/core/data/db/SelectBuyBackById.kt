/*
 * Holds a JSON record with its sync status and direction, plus nullable drain and error fields.
 */
package com.garnevel.core.data.db

data class SelectBuyBackById (
    val json: String,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?
)
