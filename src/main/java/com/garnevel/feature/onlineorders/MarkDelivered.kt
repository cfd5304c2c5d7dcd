package com.garnevel.feature.onlineorders

import com.garnevel.core.model.OrderRequest

/** Mark the order as delivered. */
suspend fun OnlineOrdersApi.markDelivered(order: OrderRequest): Result<Unit> =
    deliver(order.orderRequestId)
