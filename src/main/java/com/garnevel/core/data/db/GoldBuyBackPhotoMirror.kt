package com.garnevel.core.data.db

/**
 * LocalPath may be null, while StoreId and CreatedAt are always set.
 */
public data class GoldBuyBackPhotoMirror(
    public val PhotoId: String,
    public val GoldBuyBackId: String,
    public val Kind: String,
    public val LocalPath: String?,
    public val StoreId: String,
    public val Uploaded: Long,
    public val Attempts: Long,
    public val LastError: String?,
    public val CreatedAt: String,
)
