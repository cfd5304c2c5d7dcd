package com.garnevel.core.data.db

/**
 * Date and PurityCode are required; StoreId and QuotedAt may be null.
 */
public data class GoldRateMirror(
    public val GoldRateId: String,
    public val Json: String,
    public val Date: String,
    public val PurityCode: String,
    public val StoreId: String?,
    public val QuotedAt: String?,
    public val IsDiscontinued: Long,
)
