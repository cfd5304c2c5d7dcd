package com.garnevel.core.data.db

/**
 * UsedOn is held as text, so any ordering by it is by string.
 */
@Suppress("PropertyName")
data class CouponUsageMirror(
    val CouponUsageId: String,
    val Json: String,
    val CouponId: String,
    val UsedOn: String,
    val ReceiptId: String
)
