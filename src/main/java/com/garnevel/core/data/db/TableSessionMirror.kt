package com.garnevel.core.data.db

/**
 * Links and Timestamp may be null; SyncStatus and LastSyncDirection never are.
 */
data class TableSessionMirror(
    val TableSessionId: String,
    val Json: String,

    val DiningTableId: String?,
    val Status: String?,
    val TicketId: String?,
    val TableGroupId: String?,

    val Timestamp: String?,

    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?
)
