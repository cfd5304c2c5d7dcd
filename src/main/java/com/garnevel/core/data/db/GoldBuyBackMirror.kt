package com.garnevel.core.data.db

/**
 * Only the id, Json, SyncStatus and LastSyncDirection are required; every other column may be
 * null.
 */
public data class GoldBuyBackMirror(
    public val GoldBuyBackId: String,
    public val Json: String,
    public val No: String?,
    public val Date: String?,
    public val SalesTillId: String?,
    public val Status: String?,
    public val TotalAmount: String?,
    public val Timestamp: String?,
    public val SyncStatus: String,
    public val LastSyncDirection: String,
    public val DrainedTimestamp: String?,
    public val LastSyncError: String?,
)
