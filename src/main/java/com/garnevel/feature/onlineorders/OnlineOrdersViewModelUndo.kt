/*
 * Undoes an order through the API, passing only its request id.
 */
package com.garnevel.feature.onlineorders

import com.garnevel.core.model.OrderRequest

private suspend fun undo(
    order: OrderRequest,
    api: OnlineOrdersApi,
): Result<Unit> = api.undo(order.orderRequestId)
