/*
 * Wraps another KhaiCounterClient as a gate: each guarded call awaits the suspend predicate
 * mayMutate for the order id, asking afresh every time, and check throws IllegalStateException
 * before inner is reached when it answers false. Allowed calls pass their arguments through
 * untouched, and the store-level reads and rider cash calls skip the predicate entirely.
 */
package com.garnevel.feature.onlineorders

import com.garnevel.core.fnbui.KhaiCounterClient
import com.garnevel.core.fnbui.RiderCash
import com.garnevel.core.model.KhaiDecision
import com.garnevel.core.model.KhaiSwap
import com.garnevel.core.model.OrderRequest
import java.math.BigDecimal
import java.util.UUID

/**
 * Lets proposal, rejection, goodwill and slip mutations for an order reach [inner] only when
 * [mayMutate] allows that order; otherwise they fail with "FullOrderRouteRequired".
 * The remaining calls are forwarded unchanged.
 */
class GuardedKhaiCounterClient(
    private val inner: KhaiCounterClient,
    private val mayMutate: suspend (UUID) -> Boolean,
) : KhaiCounterClient {
    /**
     * Lookup passes straight through with no gate.
     */
    override suspend fun swaps(store: UUID, product: UUID): List<KhaiSwap> =
        inner.swaps(store, product)

    override suspend fun propose(
        order: OrderRequest,
        lines: List<KhaiDecision>,
        note: String?,
        soldOut: Set<UUID>,
        staff: String,
    ) {
        // The id comes from order.orderRequestId here, while the other guarded calls receive it
        // directly.
        check(mayMutate(order.orderRequestId)) { "FullOrderRouteRequired" }
        inner.propose(order, lines, note, soldOut, staff)
    }

    override suspend fun reject(
        id: UUID,
        code: String,
        note: String?,
        soldOut: Set<UUID>,
    ) {
        check(mayMutate(id)) { "FullOrderRouteRequired" }
        inner.reject(id, code, note, soldOut)
    }

    override suspend fun goodwill(
        id: UUID,
        amount: BigDecimal,
        note: String,
        staff: String,
    ) {
        // Each goodwill overload runs its own check, since none of them delegates to another.
        check(mayMutate(id)) { "FullOrderRouteRequired" }
        inner.goodwill(id, amount, note, staff)
    }

    override suspend fun goodwill(
        id: UUID,
        amount: BigDecimal,
        note: String,
        staff: String,
        clientOperationId: UUID,
    ) {
        // A refused call never hands its clientOperationId to inner.
        check(mayMutate(id)) { "FullOrderRouteRequired" }
        inner.goodwill(id, amount, note, staff, clientOperationId)
    }

    override suspend fun goodwill(
        id: UUID,
        amount: BigDecimal,
        note: String,
        staff: String,
        clientOperationId: UUID,
        staffPin: String?,
    ) = run {
        // run makes inner's result the return value of this expression-bodied override.
        check(mayMutate(id)) { "FullOrderRouteRequired" }
        inner.goodwill(id, amount, note, staff, clientOperationId, staffPin)
    }

    override suspend fun refunds(store: UUID): List<OrderRequest> = inner.refunds(store)

    override suspend fun slip(id: UUID, bytes: ByteArray, mime: String, staff: String) {
        // The gate runs before the upload, so refused slip bytes never reach inner.
        check(mayMutate(id)) { "FullOrderRouteRequired" }
        inner.slip(id, bytes, mime, staff)
    }

    /**
     * Receiving rider cash is forwarded without asking mayMutate.
     */
    override suspend fun receiveRiderCash(
        store: UUID,
        rider: UUID,
        handover: UUID,
        staff: String,
    ) = inner.receiveRiderCash(store, rider, handover, staff)

    override suspend fun riderCash(store: UUID): List<RiderCash> = inner.riderCash(store)
}
