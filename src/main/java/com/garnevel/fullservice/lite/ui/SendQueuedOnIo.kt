/*
 * Runs the queued send on the IO dispatcher and returns only after it finishes.
 */
package com.garnevel.fullservice.lite.ui

import com.garnevel.fullservice.lite.di.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Run [sendQueuedNowBlock] off the main thread.
 */
internal suspend fun sendQueuedOnIo(container: AppContainer) {
    // Any exception from the send is rethrown to the caller.
    withContext(Dispatchers.IO) {
        sendQueuedNowBlock(container)
    }
}
