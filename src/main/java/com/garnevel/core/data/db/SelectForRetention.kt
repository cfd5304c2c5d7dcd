package com.garnevel.core.data.db

/**
 * Only SalesTillId is non-null; TillDate is kept as a String, not a date.
 */
data class SelectForRetention(
    val SalesTillId: String,
    val Status: String?,
    val TillDate: String?,
)
