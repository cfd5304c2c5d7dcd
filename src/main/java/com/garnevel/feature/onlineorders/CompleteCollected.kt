package com.garnevel.feature.onlineorders

import com.garnevel.core.model.OrderRequest

/** Marks an order [OrderRequest] collected at the counter: completes it server-side. */
internal suspend fun OnlineOrdersApi.completeCollected(order: OrderRequest): Result<Unit> =
    complete(order.orderRequestId)
