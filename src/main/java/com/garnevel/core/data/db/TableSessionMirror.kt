/*
 * Holds one table session as JSON text with nullable table, ticket, group and timestamp fields;
 * syncStatus and lastSyncDirection must always be given.
 */
package com.garnevel.core.data.db

data class TableSessionMirror(
    val tableSessionId: String,
    val json: String,

    val diningTableId: String?,
    val status: String?,
    val ticketId: String?,
    val tableGroupId: String?,

    val timestamp: String?,

    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?
)
