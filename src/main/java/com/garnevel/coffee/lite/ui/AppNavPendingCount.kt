/*
 * Suspends to read the outbox's pending count from the given container.
 */
package com.garnevel.coffee.lite.ui

import com.garnevel.coffee.lite.di.AppContainer

suspend fun AppNavPendingCount(container: AppContainer): Long = container.outbox.pendingCount()
