package com.garnevel.feature.onlineorders

import com.garnevel.core.model.OrderRequest

/** Attaches a payment slip image to the order, recorded against the cashier. */
suspend fun OnlineOrdersApi.attachPaymentSlip(
    order: OrderRequest,
    image: ByteArray,
    mimeType: String,
    cashier: String,
): Result<Unit> = attachPaymentSlip(order.orderRequestId, image, mimeType, cashier)
