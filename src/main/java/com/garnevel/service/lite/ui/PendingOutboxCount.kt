package com.garnevel.service.lite.ui

import com.garnevel.service.lite.di.AppContainer

/**
 * Number of entries still pending in the host app's [AppContainer.outbox].
 */
fun pendingOutboxCount(container: AppContainer): Long = container.outbox.pendingCount()
