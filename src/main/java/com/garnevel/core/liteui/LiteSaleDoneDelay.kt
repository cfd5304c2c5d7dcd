package com.garnevel.core.liteui

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

/**
 * Waits 20 seconds, then fires the current [latestDone] callback.
 *
 * [latestDone] is read only when the wait ends, so the callback that runs is the newest one.
 */
suspend fun liteSaleDoneDelay(latestDone: State<() -> Unit>) {
  // Cancelling the calling coroutine during this wait throws here, so the callback never runs.
  delay(20_000L)
  latestDone.value()
}
