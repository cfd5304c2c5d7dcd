package com.garnevel.feature.onlineorders

import com.garnevel.core.fnbui.KhaiCounterClient
import com.garnevel.core.model.KhaiDecision
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus
import java.util.UUID

/**
 * The app-side Full-mode online-order flow: on Accept, either apply the order whole (nothing
 * flagged "out") or hand it to the KHÁI Counter through the shared [KhaiCounterClient].
 */

/**
 * The Full Retail online accept decision for [order], given the locally flagged [out] line ids.
 *
 * - An order that is no longer pending, or is held awaiting the customer, fails with
 *   `onl_full_order_changed`.
 * - With nothing flagged "out" the order is accepted whole via [OnlineOrdersApi.accept].
 * - An order with no lines, a line without an id, duplicate line ids, or a flagged id that is not
 *   one of its lines is refused (`onl_full_order_changed`).
 * - With no [KhaiCounterClient] it is refused with the pairing hint (`onl_full_pairing_required`).
 * - If every line is flagged "out" the whole order is rejected as `IngredientFinished`; otherwise
 *   one decision per line (`Cant` for flagged lines, `Make` for the rest) is staged via
 *   [KhaiCounterClient.propose].
 */
suspend fun answerRetailOrder(
    order: OrderRequest,
    out: Set<UUID>,
    staff: String,
    queue: OnlineOrdersApi,
    khai: KhaiCounterClient?,
): Result<Unit> {
    // Checked before the empty-out shortcut, so a changed or held order is refused even when
    // nothing is flagged out.
    if (order.status != OrderRequestStatus.Pending || order.waitingForCustomer) {
        return Result.failure(FullOnlineRefused(R.string.onl_full_order_changed))
    }
    if (out.isEmpty()) return queue.accept(order.orderRequestId)
    if (order.items.isEmpty() || !order.items.all { it.lineId != null }) {
        throw FullOnlineRefused(R.string.onl_full_order_changed)
    }
    val lineIds = order.items.map { requireNotNull(it.lineId) }.toSet()
    // Duplicate ids collapse in the set, so three lines with ids a, a, b give a size of two and
    // are refused.
    if (lineIds.size != order.items.size || !out.all { it in lineIds }) {
        throw FullOnlineRefused(R.string.onl_full_order_changed)
    }
    // Pairing is checked only after validation, so a malformed order reports a change rather than
    // missing pairing.
    val counter = khai ?: throw FullOnlineRefused(R.string.onl_full_pairing_required)
    val decisions = order.items.map { line ->
        val lineId = requireNotNull(line.lineId)
        KhaiDecision(lineId, if (line.lineId in out) "Cant" else "Make")
    }
    // Validation above made out a subset of lineIds, so equality here means every line is flagged.
    if (out == lineIds) {
        // Every line is out: nothing can be made, so the whole order is rejected.
        counter.reject(
            order.orderRequestId,
            "IngredientFinished",
            "",
            order.items.map { it.productId }.toSet(),
        )
        return Result.success(Unit)
    }
    counter.propose(order, decisions, "", emptySet(), staff)
    return Result.success(Unit)
}
