/*
 * Cancels an order by its request id, forwarding the given reason.
 */
package com.garnevel.feature.onlineorders

import com.garnevel.core.model.OrderRequest

suspend fun OnlineOrdersApi.cancel(order: OrderRequest, reason: String): Result<Unit> =
    cancel(order.orderRequestId, reason)
