/*
 * Sends a goodwill amount for an order through the counter client and writes the outcome into
 * Compose state holders owned by the caller. The call that carries a PIN is used only when one is
 * supplied. On success the form is cleared, a new operation UUID replaces the one just used, and
 * the caller's refresh runs. On refusal a notice resource is set and the PIN prompt may be raised.
 * busy is reset in every outcome.
 */
package com.garnevel.core.fnbui

import androidx.compose.runtime.MutableState
import com.garnevel.core.khaimedia.MediaFailure
import com.garnevel.core.khaimedia.goodwillRefusalResource
import com.garnevel.core.model.OrderRequest
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Submits a goodwill amount for the order and updates the control state
 * with the outcome.
 */
internal suspend fun submitGoodwill(
    pin: String?,
    client: KhaiCounterClient,
    order: OrderRequest,
    amount: BigDecimal,
    staff: String,
    refresh: () -> Unit,
    operationId: MutableState<String>,
    note: MutableState<String>,
    selection: MutableState<Int>,
    other: MutableState<String>,
    pinRequired: MutableState<Boolean>,
    added: MutableState<Boolean>,
    notice: MutableState<Int?>,
    error: MutableState<String>,
    retainDiagnostics: Boolean,
    errorCause: MutableState<Throwable?>,
    busy: MutableState<Boolean>,
) {
    try {
        // operationId must hold a valid UUID string, or fromString throws and the generic handler
        // reports it before any call is made.
        val operation = UUID.fromString(operationId.value)
        if (pin == null) {
            client.goodwill(
                order.orderRequestId,
                amount,
                note.value,
                staff,
                operation,
            )
        } else {
            client.goodwill(
                order.orderRequestId,
                amount,
                note.value,
                staff,
                operation,
                pin,
            )
        }
        // Fresh operation id for the next submission.
        operationId.value = UUID.randomUUID().toString()
        // Fields reset only after the call returns, so a failed submission keeps the entered
        // values for retry.
        selection.value = 0
        note.value = ""
        other.value = ""
        pinRequired.value = false
        added.value = true
        refresh()
    } catch (failure: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being shown as an error.
        throw failure
    } catch (failure: MediaFailure) {
        // Falls back to the connection notice when the reason has no mapped resource.
        notice.value = goodwillRefusalResource(failure.reason)
            ?: R.string.kd_goodwill_connect
        // A prompt already showing stays up for any later refusal; otherwise only
        // GoodwillPermissionRequired raises it.
        if (
            failure.reason == "GoodwillPermissionRequired" ||
            pinRequired.value
        ) {
            pinRequired.value = true
        }
    } catch (failure: Exception) {
        error.value = failure.message.orEmpty()
        errorCause.value = if (retainDiagnostics) failure else null
        // An exception without a message still leaves the user a connection notice.
        if (error.value.isBlank()) notice.value = R.string.kd_goodwill_connect
    } finally {
        busy.value = false
    }
}
