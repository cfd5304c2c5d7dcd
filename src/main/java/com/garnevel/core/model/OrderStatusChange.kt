package com.garnevel.core.model

import java.time.OffsetDateTime

/**
 * One recorded status transition. [skipped] lists the statuses passed over in between, if any.
 */
data class OrderStatusChange(
    val from: OrderRequestStatus,
    val to: OrderRequestStatus,
    val skipped: List<OrderRequestStatus> = emptyList(),
    val at: OffsetDateTime? = null,
    val by: String? = null,
    val isUndo: Boolean = false,
)
