/*
 * Runs the container's immediate queued send on the IO dispatcher, suspending the caller until it
 * finishes.
 */
package com.garnevel.service.lite.ui

import com.garnevel.service.lite.di.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SendQueuedAction(private val container: AppContainer) {
    suspend operator fun invoke(): Unit = withContext(Dispatchers.IO) {
        container.sendQueuedNow()
    }
}
