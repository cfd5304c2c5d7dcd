package com.garnevel.retail.lite.apporders

import com.garnevel.core.model.OrderRequest

/** Mark an order ready. */
internal suspend fun AppOrderClients.markOrderReady(order: OrderRequest): Result<Unit> =
    orders.ready(order.orderRequestId)
