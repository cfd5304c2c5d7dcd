package com.garnevel.fullservice.lite.ui

import com.garnevel.fullservice.lite.di.AppContainer

/**
 * Reads the outbox pending count.
 */
internal suspend fun pendingCountLong(container: AppContainer): Long =
    container.outbox.pendingCount()
