/*
 * Exposes the outbox's pending count as a suspending AppContainer extension.
 */
package com.garnevel.mixedrice.lite.ui

import com.garnevel.mixedrice.lite.di.AppContainer

suspend fun AppContainer.pendingOutboxCount(): Long = outbox.pendingCount()
