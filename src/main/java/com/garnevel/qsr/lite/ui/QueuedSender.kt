package com.garnevel.qsr.lite.ui

import com.garnevel.qsr.lite.di.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The manual "send queued now" verb, run on `Dispatchers.IO`. It does not
 * refresh the count itself.
 */
internal typealias QueuedSender = suspend () -> Unit

/**
 * Callers must reload the queued count themselves after this returns.
 */
internal fun queuedSender(container: AppContainer): QueuedSender = {
    withContext(Dispatchers.IO) { container.sendQueuedNow() }
}
