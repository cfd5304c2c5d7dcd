package com.garnevel.feature.onlineorders

import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus
import java.util.UUID

/** Buckets + "new vs known" arrival detection for the live feed. */
object OnlineOrderGroups {
    /** Accepted and still being worked (incl. out for delivery). */
    val ACTIVE: Set<OrderRequestStatus> = setOf(
        OrderRequestStatus.Accepted,
        OrderRequestStatus.Preparing,
        OrderRequestStatus.ReadyForPickup,
        OrderRequestStatus.OutForDelivery,
    )

    /** Finished or declined. */
    val TERMINAL: Set<OrderRequestStatus> = setOf(
        OrderRequestStatus.Delivered,
        OrderRequestStatus.Completed,
        OrderRequestStatus.Rejected,
        OrderRequestStatus.Cancelled,
    )

    /** The Pending ids in a snapshot. */
    fun pendingIds(orders: List<OrderRequest>): Set<UUID> =
        orders.filter { it.status == OrderRequestStatus.Pending }.map { it.orderRequestId }.toSet()

    /** True when [current] holds an id that is not in [known] yet. */
    fun hasArrival(known: Set<UUID>, current: Set<UUID>): Boolean =
        (current - known).isNotEmpty()
}
