/*
 * Holds one gold buy-back record as a JSON string, with separate string fields kept beside it.
 */
package com.garnevel.core.data.db

/**
 * Only goldBuyBackId, json, syncStatus and lastSyncDirection are non-null; every other field may
 * be null.
 */
public data class GoldBuyBackMirror(
    public val goldBuyBackId: String,
    public val json: String,
    public val no: String?,
    public val date: String?,
    public val salesTillId: String?,
    public val status: String?,
    public val totalAmount: String?,
    public val timestamp: String?,
    public val syncStatus: String,
    public val lastSyncDirection: String,
    public val drainedTimestamp: String?,
    public val lastSyncError: String?,
)
