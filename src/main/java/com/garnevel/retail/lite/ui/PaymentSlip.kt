package com.garnevel.retail.lite.ui

import com.garnevel.core.model.OrderRequest
import com.garnevel.retail.lite.apporders.AppOrdersHub

/** The payment slip bytes for the given order request. */
suspend fun AppOrdersHub.paymentSlip(order: OrderRequest): ByteArray? =
    paymentSlip(order.orderRequestId)
