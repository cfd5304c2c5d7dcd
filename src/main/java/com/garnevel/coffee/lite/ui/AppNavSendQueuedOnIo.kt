package com.garnevel.coffee.lite.ui

import com.garnevel.coffee.lite.di.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sends the queued items right away on the IO dispatcher; the result is ignored. */
suspend fun AppNavSendQueuedOnIo(container: AppContainer) {
    // The caller still suspends until the send returns; only the work runs on IO threads.
    withContext(Dispatchers.IO) {
        container.sendQueuedNow()
    }
}
