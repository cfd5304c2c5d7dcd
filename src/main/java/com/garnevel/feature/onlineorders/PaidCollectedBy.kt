package com.garnevel.feature.onlineorders

import com.garnevel.core.model.OrderRequest

/**
 * Marks an order [OrderRequest] paid-on-collection in one step, tagged with the [staff] member who
 * handled it.
 */
internal suspend fun OnlineOrdersApi.paidCollectedBy(order: OrderRequest, staff: String): Result<Unit> =
    paidCollected(order.orderRequestId, staff)
