/*
 * Holds one gold rate as JSON, with its date and purity code alongside.
 */
package com.garnevel.core.data.db

/**
 * Only storeId and quotedAt are nullable; isDiscontinued is a Long.
 */
public data class GoldRateMirror(
    public val goldRateId: String,
    public val json: String,
    public val date: String,
    public val purityCode: String,
    public val storeId: String?,
    public val quotedAt: String?,
    public val isDiscontinued: Long,
)
