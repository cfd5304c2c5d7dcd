/*
 * Marks an order as preparing through the API, by its request id.
 */
package com.garnevel.feature.onlineorders

import com.garnevel.core.model.OrderRequest

private suspend fun startPreparing(
    order: OrderRequest,
    api: OnlineOrdersApi,
): Result<Unit> = api.preparing(order.orderRequestId)
