package com.garnevel.mixedrice.lite.ui

import com.garnevel.mixedrice.lite.di.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shifts the outbox queue size onto Dispatchers.IO; the caller resumes on its own dispatcher afterward.
 */
suspend fun AppContainer.outboxQueueSizeOnIo(): Int = withContext(Dispatchers.IO) {
    pendingOutboxCount(this@outboxQueueSizeOnIo)
}
