package com.garnevel.feature.onlineorders

import com.garnevel.core.model.OrderRequest

/** Dispatch the order without assigning a rider. */
suspend fun OnlineOrdersApi.handToPlatformCourier(order: OrderRequest): Result<Unit> =
    dispatch(order.orderRequestId)
