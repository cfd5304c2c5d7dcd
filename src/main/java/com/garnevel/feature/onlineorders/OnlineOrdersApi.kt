package com.garnevel.feature.onlineorders

import com.garnevel.core.model.OrderRejectReason
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus
import java.util.UUID

/**
 * Reads return their values directly, while the mutations carry any failure in a Result.
 */
interface OnlineOrdersApi {
    /** Today's orders for [storeId]; null when they could not be read. */
    suspend fun today(storeId: UUID?): List<OrderRequest>?

    /** A single order, fetched from the server; null when it could not be read. */
    suspend fun get(orderRequestId: UUID): OrderRequest?

    // The mutations report failure through Result.
    suspend fun accept(orderRequestId: UUID): Result<Unit>
    /**
     * Generic status move, whereas the named steps below take no target status.
     */
    suspend fun advance(orderRequestId: UUID, to: OrderRequestStatus): Result<Unit>
    suspend fun preparing(orderRequestId: UUID): Result<Unit>
    suspend fun ready(orderRequestId: UUID): Result<Unit>
    suspend fun dispatch(orderRequestId: UUID): Result<Unit>
    suspend fun deliver(orderRequestId: UUID): Result<Unit>
    /** Marks the order's payment as received by [cashier]. */
    suspend fun paymentReceived(orderRequestId: UUID, cashier: String): Result<Unit>

    /** The payment was collected by [staff]; by default this just completes
     *  the order. */
    suspend fun paidCollected(orderRequestId: UUID, staff: String): Result<Unit> = complete(orderRequestId)
    /** The uploaded payment slip, or null when the order has none. */
    suspend fun paymentSlip(orderRequestId: UUID): ByteArray?
    suspend fun assignRider(orderRequestId: UUID, rider: OnlineRider): Result<Unit>
    /**
     * paidCollected calls this by default, so an override here also changes that default.
     */
    suspend fun complete(orderRequestId: UUID): Result<Unit>
    /**
     * Coded rejection with an optional note, beside the free-text overload below.
     */
    suspend fun reject(orderRequestId: UUID, code: OrderRejectReason, note: String?): Result<Unit>
    /** A plain free-text rejection, without a reason code. */
    suspend fun reject(orderRequestId: UUID, reason: String): Result<Unit>
    suspend fun cancel(orderRequestId: UUID, reason: String): Result<Unit>
    suspend fun undo(orderRequestId: UUID): Result<Unit>
    /** The riders available for assignment. */
    suspend fun riders(): List<OnlineRider>

    /** Attaches a payment slip image on behalf of [cashier]. */
    suspend fun attachPaymentSlip(
        orderRequestId: UUID,
        image: ByteArray,
        mimeType: String,
        cashier: String,
    ): Result<Unit>
}
