/*
 * Immutable coupon usage row value in which every field is a non-null String.
 */
package com.garnevel.core.data.db

@Suppress("PropertyName")
data class CouponUsageMirror(
    val couponUsageId: String,
    val json: String,
    val couponId: String,
    val usedOn: String,
    val receiptId: String
)
