package com.garnevel.feature.onlineorders

import java.util.UUID

/**
 * Manual-print completion for one order: whether the Slip and the Chit were printed.
 */
data class PrintNotice(
    val orderId: UUID,
    val orderNo: String,
    val slip: Boolean,
    val chit: Boolean,
    val sequence: Long = 0L,
)
