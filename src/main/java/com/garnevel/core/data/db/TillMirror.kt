package com.garnevel.core.data.db

/**
 * SyncStatus and LastSyncDirection are always set, while DrainedTimestamp and LastSyncError may be
 * null.
 */
data class TillMirror(
    val SalesTillId: String,
    val Json: String,
    val No: String?,
    val Status: String?,
    val CashierId: String?,
    val TillDate: String?,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?,
)
