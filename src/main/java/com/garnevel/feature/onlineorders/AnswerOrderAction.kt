/*
 * Runs an order answer against the API, then updates the view model's state. On success it marks
 * the answered id in the print ledger when both exist, refreshes, clears busy, shows the outcome
 * notice and calls onDone. On failure there are two paths. If an IOException hides a request that
 * did move the order on, it takes the same success path. Otherwise it reports an error and calls
 * onRefused.
 */
package com.garnevel.feature.onlineorders

import com.garnevel.core.model.OrderRequestStatus

import java.io.IOException
import java.util.UUID

import kotlinx.coroutines.flow.update

internal class AnswerOrderAction constructor(private val api: OnlineOrdersApi, private val block: suspend (OnlineOrdersApi) -> Result<Unit>, private val outcome: Int? = null, private val answered: UUID? = null, private val onDone: (() -> Unit)? = null, private val onRefused: () -> Unit, private val model: OnlineOrdersViewModel) {
    suspend operator fun invoke() {
        block(api).exceptionOrNull()?.let { error ->
            // A transport failure may hide a request that did reach the server: if the order has
            // already moved on, treat it as answered.
            if (answered != null && error is IOException) {
                // Re-reads the order; a null result or any other status falls through to the error
                // path below.
                val current = api.get(answered)
                if (current != null && current.status in listOf(OrderRequestStatus.Accepted,
                        OrderRequestStatus.Preparing, OrderRequestStatus.ReadyForPickup)) {
                    model.printLedger?.markAnswered(answered)
                    model.refreshInternal(false)
                    // A null outcome id sets an empty notice.
                    val text = outcome?.let(model.text); model._state.update { it.copy(busy = false, notice = if (text != null) text else "") }
                    onDone?.invoke()
                    return
                }
            }
            val feedback = onlineActionFeedback(error, model.text(R.string.onl_error_update_failed), model.text, model.retainServerDiagnostics)
            onRefused(); model._state.update { it.copy(busy = false, error = feedback.message, errorCause = feedback.cause); }
            return
        }
        if (answered != null) model.printLedger?.markAnswered(answered)
        model.refreshInternal(false)
        val text = outcome?.let(model.text); model._state.update { it.copy(busy = false, notice = if (text != null) text else "") }
        onDone?.invoke()
    }
}
