/*
 * Cancels a counter session through the client and runs onDeclined only after that call returns;
 * the saving flag is cleared on every exit path.
 */
package com.garnevel.core.stockops

import androidx.compose.runtime.MutableState

import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Cancels the counter session and reports the decline; any failure sets [failed].
 */
internal suspend fun declineCounterSession(
    client: StockOpsApiClient,
    sessionId: UUID,
    onDeclined: () -> Unit,
    failed: MutableState<Boolean>,
    saving: MutableState<Boolean>,
) {
    try {
        client.cancelCounterSession(sessionId)
        onDeclined()
    } catch (e: CancellationException) {
        // Rethrown so a cancelled coroutine is not shown as a failed decline.
        throw e
    } catch (e: Exception) {
        failed.value = true
    } finally {
        saving.value = false
    }
}
