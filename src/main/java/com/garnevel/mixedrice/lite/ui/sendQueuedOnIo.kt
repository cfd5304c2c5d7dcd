/*
 * Runs sendQueuedNow on Dispatchers.IO, suspending the caller until it finishes.
 */
package com.garnevel.mixedrice.lite.ui

import com.garnevel.mixedrice.lite.di.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AppContainer.sendQueuedOnIo(): Unit = withContext(Dispatchers.IO) {
    sendQueuedNow()
}
