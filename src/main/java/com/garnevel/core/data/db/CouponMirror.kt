package com.garnevel.core.data.db

/**
 * Code may be null; lookups by a null code then match with IS.
 */
@Suppress("PropertyName")
data class CouponMirror(
    val CouponId: String,
    val Json: String,
    val Code: String?
)
