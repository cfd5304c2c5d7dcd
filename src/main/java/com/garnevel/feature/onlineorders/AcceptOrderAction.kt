/*
 * Wraps one order so that calling it with an API accepts that order's request id.
 */
package com.garnevel.feature.onlineorders

import com.garnevel.core.model.OrderRequest

internal class AcceptOrderAction constructor(private val order: OrderRequest) {
    suspend operator fun invoke(api: OnlineOrdersApi): Result<Unit> = api.accept(order.orderRequestId)
}
