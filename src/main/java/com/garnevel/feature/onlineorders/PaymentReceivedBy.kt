package com.garnevel.feature.onlineorders

import com.garnevel.core.model.OrderRequest

/**
 * Records that the payment for an order [OrderRequest] was received, tagged with the [cashier] who
 * took it.
 */
internal suspend fun OnlineOrdersApi.paymentReceivedBy(order: OrderRequest, cashier: String): Result<Unit> =
    paymentReceived(order.orderRequestId, cashier)
