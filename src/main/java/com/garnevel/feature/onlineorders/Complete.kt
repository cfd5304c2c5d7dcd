/*
 * Completes an order by passing only its request id to the API.
 */
package com.garnevel.feature.onlineorders

import com.garnevel.core.model.OrderRequest

suspend fun OnlineOrdersApi.complete(order: OrderRequest): Result<Unit> =
    complete(order.orderRequestId)
