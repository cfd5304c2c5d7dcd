package com.garnevel.core.fnbui.liteorders

import java.util.UUID

/**
 * Answer an inbound order, mapped to the backend verb via
 * [LiteFnbOrderLogic.answer]. On success the order is marked answered and
 * its ready-in time remembered; a rejection is returned as is.
 */
internal suspend fun LiteOrdersConnection.answerOrder(
    order: LiteAppOrder,
    answers: Map<UUID, LineAnswer>,
    readyInMinutes: Int,
    hub: LiteFnbOrdersHub,
): Result<Unit> {
    val result =
        when (val answer = LiteFnbOrderLogic.answer(order.order, answers)) {
            LiteAnswer.Accept -> {
                api.acceptPayFirst(order.id, readyInMinutes)
            }

            is LiteAnswer.Propose -> {
                // A missing staff name is sent as an empty string.
                api.propose(
                    order.order,
                    answer.lines,
                    answer.soldOut,
                    hub.staff() ?: "",
                    readyInMinutes,
                )
            }

            is LiteAnswer.AllCant -> {
                // Returns at once, so a rejection never marks the order answered or stores a
                // ready-in time.
                return api.reject(order.id, "IngredientFinished", answer.soldOut)
            }
        }
    // Only accept and propose reach here. Hub state changes only after the backend confirms.
    if (result.isSuccess) {
        hub.markAnswered(order.id)
        hub.rememberReadyIn(order.id, readyInMinutes)
    }
    return result
}
