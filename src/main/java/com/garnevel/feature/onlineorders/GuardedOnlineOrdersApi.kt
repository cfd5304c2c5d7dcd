/*
 * Wraps an orders facade so that each state-changing call for an order first asks a supplied
 * suspend predicate, keyed by that order's id, whether it may proceed. Every mutation funnels
 * through one private helper, so the predicate is awaited once per call, just before forwarding.
 * Lookups of orders, slips and riders skip the check.
 */
package com.garnevel.feature.onlineorders

import com.garnevel.core.model.OrderRejectReason
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus
import java.util.UUID

/**
 * Decorator over the real [OnlineOrdersApi]: every order-mutating call
 * (accept, reject, preparing, ready, dispatch, deliver, complete, cancel,
 * paidCollected, paymentReceived, attachPaymentSlip, assignRider, advance,
 * undo) is forwarded only while [mayMutate] returns true for the order.
 * Otherwise the call resolves to `Result.failure` WITHOUT reaching the inner
 * facade.
 *
 * Reads ([today], [get], [riders], [paymentSlip]) pass through.
 */
class GuardedOnlineOrdersApi(
    private val inner: OnlineOrdersApi,
    private val mayMutate: suspend (UUID) -> Boolean,
) : OnlineOrdersApi {

    /**
     * The predicate is awaited first, and the inner call runs only when it returns true. A false
     * result becomes a failure carrying an IllegalStateException with the message
     * "FullOrderRouteRequired", so callers get a Result rather than a thrown exception. An
     * exception thrown by the predicate itself is not caught here and reaches the caller.
     */
    private suspend fun guarded(id: UUID, run: suspend () -> Result<Unit>): Result<Unit> =
        if (mayMutate(id)) run() else Result.failure(IllegalStateException("FullOrderRouteRequired"))

    override suspend fun accept(orderRequestId: UUID) =
        guarded(orderRequestId) { inner.accept(orderRequestId) }

    override suspend fun reject(orderRequestId: UUID, reason: String) =
        guarded(orderRequestId) { inner.reject(orderRequestId, reason) }

    /**
     * Both reject overloads use the same gate, so a structured rejection with an optional note is
     * checked against the same order id.
     */
    override suspend fun reject(orderRequestId: UUID, code: OrderRejectReason, note: String?) =
        guarded(orderRequestId) { inner.reject(orderRequestId, code, note) }

    override suspend fun preparing(orderRequestId: UUID) =
        guarded(orderRequestId) { inner.preparing(orderRequestId) }

    override suspend fun ready(orderRequestId: UUID) =
        guarded(orderRequestId) { inner.ready(orderRequestId) }

    override suspend fun dispatch(orderRequestId: UUID) =
        guarded(orderRequestId) { inner.dispatch(orderRequestId) }

    override suspend fun deliver(orderRequestId: UUID) =
        guarded(orderRequestId) { inner.deliver(orderRequestId) }

    override suspend fun complete(orderRequestId: UUID) =
        guarded(orderRequestId) { inner.complete(orderRequestId) }

    override suspend fun cancel(orderRequestId: UUID, reason: String) =
        guarded(orderRequestId) { inner.cancel(orderRequestId, reason) }

    override suspend fun paidCollected(orderRequestId: UUID, staff: String) =
        guarded(orderRequestId) { inner.paidCollected(orderRequestId, staff) }

    override suspend fun paymentReceived(orderRequestId: UUID, cashier: String) =
        guarded(orderRequestId) { inner.paymentReceived(orderRequestId, cashier) }

    /**
     * On refusal the image bytes are never handed to the wrapped facade.
     */
    override suspend fun attachPaymentSlip(
        orderRequestId: UUID, image: ByteArray, mimeType: String, cashier: String,
    ) = guarded(orderRequestId) { inner.attachPaymentSlip(orderRequestId, image, mimeType, cashier) }

    override suspend fun assignRider(orderRequestId: UUID, rider: OnlineRider) =
        guarded(orderRequestId) { inner.assignRider(orderRequestId, rider) }

    /**
     * The generic advance and undo go through the same gate as the named transitions, so a direct
     * status jump cannot bypass the predicate.
     */
    override suspend fun advance(orderRequestId: UUID, to: OrderRequestStatus) =
        guarded(orderRequestId) { inner.advance(orderRequestId, to) }

    override suspend fun undo(orderRequestId: UUID) =
        guarded(orderRequestId) { inner.undo(orderRequestId) }

    // Reads pass through unconditionally.
    override suspend fun today(storeId: UUID?): List<OrderRequest>? = inner.today(storeId)
    override suspend fun get(orderRequestId: UUID): OrderRequest? = inner.get(orderRequestId)
    /**
     * Like the other reads, a slip is returned even for orders the predicate would refuse to
     * change.
     */
    override suspend fun paymentSlip(orderRequestId: UUID): ByteArray? = inner.paymentSlip(orderRequestId)
    override suspend fun riders(): List<OnlineRider> = inner.riders()
}
