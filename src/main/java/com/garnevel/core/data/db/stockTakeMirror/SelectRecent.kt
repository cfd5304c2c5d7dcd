package com.garnevel.core.data.db.stockTakeMirror

/**
 * Json is kept as a raw String; this class parses nothing.
 */
data class SelectRecent(
    val Json: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?
)
