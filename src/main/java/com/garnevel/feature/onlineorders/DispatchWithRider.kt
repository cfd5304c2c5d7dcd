package com.garnevel.feature.onlineorders

import com.garnevel.core.model.OrderRequest

/** Assign the rider, then dispatch the order. Stops at the first failure. */
suspend fun OnlineOrdersApi.dispatchWithRider(order: OrderRequest, rider: OnlineRider): Result<Unit> {
    // A failed assignment returns early, so dispatch never runs without a rider assigned.
    assignRider(order.orderRequestId, rider).getOrElse { return Result.failure(it) }
    return dispatch(order.orderRequestId)
}
