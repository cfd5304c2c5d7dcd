/*
 * Wraps pendingOutboxCount in a suspend loader that always moves the read onto Dispatchers.IO
 * before returning the Int count.
 */
package com.garnevel.qsr.lite.ui

import com.garnevel.qsr.lite.di.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the queued count on `Dispatchers.IO`.
 */
internal typealias QueuedCountLoader = suspend () -> Int

/**
 * Each invocation switches context itself, so a main-thread caller can await it directly.
 */
internal fun queuedCountLoader(container: AppContainer): QueuedCountLoader = {
    withContext(Dispatchers.IO) { pendingOutboxCount(container) }
}
