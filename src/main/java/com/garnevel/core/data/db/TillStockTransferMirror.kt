package com.garnevel.core.data.db

/**
 * Mirror of a till stock transfer. The full payload is in [Json].
 */
data class TillStockTransferMirror(
    val TillStockTransferId: String,
    val Json: String,
    val FromTillId: String,
    val ToTillId: String,
    val TransferStatus: String,
    val SyncStatus: String,
    val LastSyncDirection: String,
    val DrainedTimestamp: String?,
    val LastSyncError: String?
)
