/*
 * Sends a running-late notice for the selected entry with the current minute count, holding busy
 * true during the call.
 */
package com.garnevel.core.khaimedia

import androidx.compose.runtime.MutableState

internal suspend fun sendRunningLate(
    sent: () -> Unit,
    close: () -> Unit,
    busy: MutableState<Boolean>,
    api: MediaApi,
    order: String,
    selected: String,
    minutes: MutableState<Int>,
    failed: MutableState<Boolean>
) {
    busy.value = true
    try {
        val result = mediaAttempt { api.late(order, selected, minutes.value) }
        failed.value = result.isFailure
        // On failure both callbacks are skipped; finally still resets busy.
        if (failed.value) return
        sent()
        close()
    } finally {
        busy.value = false
    }
}
