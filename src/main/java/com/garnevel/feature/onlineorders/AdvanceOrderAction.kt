/*
 * Holds an order and a target status; invoking it with an API advances that order's request to the
 * status.
 */
package com.garnevel.feature.onlineorders

import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus

internal class AdvanceOrderAction constructor(private val order: OrderRequest, private val to: OrderRequestStatus) {
    suspend operator fun invoke(api: OnlineOrdersApi): Result<Unit> = api.advance(order.orderRequestId, to)
}
