/*
 * Wraps the container's queued send in a suspend function for coroutine callers.
 */
package com.garnevel.fullservice.lite.ui

import com.garnevel.fullservice.lite.di.AppContainer

/** Suspend [AppContainer.sendQueuedNow] runner. */
internal suspend fun sendQueuedNowBlock(container: AppContainer) {
    container.sendQueuedNow()
}
