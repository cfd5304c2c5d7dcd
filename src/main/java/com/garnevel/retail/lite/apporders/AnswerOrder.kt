/*
 * Turns the per-line answers into one decision from AppOrderLogic.answer, then accepts through
 * orders, or proposes or rejects through khai, with each path giving a Result<Unit>.
 */
package com.garnevel.retail.lite.apporders

import com.garnevel.core.model.OrderRequest
import java.util.UUID

/** Answer an order: Accept / Propose / AllOut. Returns a [Result]. */
internal suspend fun AppOrderClients.answerOrder(
    order: OrderRequest,
    answers: Map<UUID, LineAnswer>,
    hub: AppOrdersHub,
): Result<Unit> = when (val a = AppOrderLogic.answer(order, answers)) {
    AppOrderAnswer.Accept -> orders.accept(order.orderRequestId)
    is AppOrderAnswer.Propose -> runCatching {
        // runCatching turns any exception thrown by khai into a failed Result.
        khai.propose(
            order = order,
            lines = a.lines,
            note = "",
            soldOut = a.soldOut,
            staff = hub.staff() ?: "",
        )
        // Discards khai's return value so the block's type matches Result<Unit>.
        Unit
    }
    is AppOrderAnswer.AllOut -> runCatching {
        // Rejects the whole order with a fixed reason code.
        khai.reject(
            id = order.orderRequestId,
            code = "IngredientFinished",
            note = "",
            soldOut = a.soldOut,
        )
        Unit
    }
}
