package com.garnevel.core.data.db

/**
 * Mirror of a till stock transfer. The full payload is in [Json].
 */
data class TillStockTransferMirror(
    val tillStockTransferId: String,
    val json: String,
    val fromTillId: String,
    val toTillId: String,
    val transferStatus: String,
    val syncStatus: String,
    val lastSyncDirection: String,
    val drainedTimestamp: String?,
    val lastSyncError: String?
)
