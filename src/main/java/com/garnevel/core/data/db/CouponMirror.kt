/*
 * Immutable coupon row value in which only the code column may be null.
 */
package com.garnevel.core.data.db

@Suppress("PropertyName")
data class CouponMirror(
    val couponId: String,
    val json: String,
    val code: String?
)
