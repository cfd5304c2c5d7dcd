package com.garnevel.retail.lite.apporders

import com.garnevel.core.model.OrderRequest

/** Mark an online-paid order's payment received. */
internal suspend fun AppOrderClients.receivePayment(order: OrderRequest, hub: AppOrdersHub): Result<Unit> =
    orders.paymentReceived(order.orderRequestId, hub.staff() ?: "")
