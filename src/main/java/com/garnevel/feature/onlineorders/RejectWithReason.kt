package com.garnevel.feature.onlineorders

import com.garnevel.core.model.OrderRequest

/**
 * Rejects an [OrderRequest] with the operator's free-text [reason].
 */
internal suspend fun OnlineOrdersApi.rejectWithReason(order: OrderRequest, reason: String): Result<Unit> =
    reject(order.orderRequestId, reason)
