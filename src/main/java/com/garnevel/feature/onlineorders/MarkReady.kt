package com.garnevel.feature.onlineorders

import com.garnevel.core.model.OrderRequest

/** Mark the order as ready. */
suspend fun OnlineOrdersApi.markReady(order: OrderRequest): Result<Unit> =
    ready(order.orderRequestId)
