package com.garnevel.retail.lite.apporders

import com.garnevel.core.model.OrderRequest

/**
 * Mark an order delivered.
 */
internal suspend fun AppOrderClients.deliverOrder(order: OrderRequest) = lite.delivered(
    orderRequestId = order.orderRequestId,
)
