/*
 * Adapts answerRetailOrder to the Result-returning action shape, passing the view model's client.
 */
package com.garnevel.feature.onlineorders

import com.garnevel.core.model.OrderRequest

import java.util.UUID
import java.util.concurrent.CancellationException

internal class AnswerRetailLinesAction constructor(private val order: OrderRequest, private val out: Set<UUID>, private val staff: String, private val model: OnlineOrdersViewModel) {
    /**
     * Any failure, thrown or returned, becomes Result.failure, except CancellationException, which
     * is rethrown so coroutine cancellation still propagates.
     */
    suspend operator fun invoke(api: OnlineOrdersApi): Result<Unit> = try {
        answerRetailOrder(order, out, staff, api, model.khaiClient()).getOrThrow(); Result.success(Unit)
    } catch (cause: Exception) { if (cause is CancellationException) throw cause; Result.failure(cause) }
}
