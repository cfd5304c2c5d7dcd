/*
 * Has the same five fields as SelectPendingIncoming, yet instances of the two types never compare
 * equal.
 */
package com.garnevel.core.data.db

data class SelectPendingOutbound(
    val json: String,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?
)
