package com.garnevel.feature.onlineorders

import com.garnevel.core.model.OrderRejectReason
import com.garnevel.core.model.OrderRequest

/**
 * Rejects an [OrderRequest] with an [OrderRejectReason] [code], plus the operator's [note].
 */
internal suspend fun OnlineOrdersApi.rejectWithCode(
    order: OrderRequest,
    code: OrderRejectReason,
    note: String,
): Result<Unit> = reject(order.orderRequestId, code, note)
