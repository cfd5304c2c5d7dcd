/*
 * Immutable record of one photo, linked to a buy-back through goldBuyBackId.
 */
package com.garnevel.core.data.db

/**
 * uploaded and attempts are typed Long; only localPath and lastError may be null.
 */
public data class GoldBuyBackPhotoMirror(
    public val photoId: String,
    public val goldBuyBackId: String,
    public val kind: String,
    public val localPath: String?,
    public val storeId: String,
    public val uploaded: Long,
    public val attempts: Long,
    public val lastError: String?,
    public val createdAt: String,
)
