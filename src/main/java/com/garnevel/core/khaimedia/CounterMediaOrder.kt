package com.garnevel.core.khaimedia

/**
 * The order the counter's media tools work on: its order-request id (the path under the
 * order-requests base), the number and names shown, and whether the shop's own rider has it out
 * for delivery now.
 */
data class CounterMediaOrder(
    val id: String,
    val orderNo: String,
    val customerName: String,
    val driverName: String?,
    val activeOwnDelivery: Boolean = false,
)
