package com.garnevel.core.fnbui.liteorders

import com.garnevel.core.model.OrderRequestStatus
import java.util.UUID

/**
 * A failed order call: the order's [id] and the [OrderRequestStatus] it had
 * before the call.
 */
data class FailedOrderCall(
    val id: UUID,
    val statusBefore: OrderRequestStatus,
)
