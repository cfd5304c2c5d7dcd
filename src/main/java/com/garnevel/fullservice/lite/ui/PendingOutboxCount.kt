/*
 * Returns whatever the container's outbox reports from pendingCount, suspending while it runs.
 */
package com.garnevel.fullservice.lite.ui

import com.garnevel.fullservice.lite.di.AppContainer

internal suspend fun pendingOutboxCount(container: AppContainer) =
    container.outbox.pendingCount()
