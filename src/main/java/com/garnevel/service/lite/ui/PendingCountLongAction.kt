package com.garnevel.service.lite.ui

import com.garnevel.service.lite.di.AppContainer

/** Outbox pending count as a Long. */
internal class PendingCountLongAction(private val container: AppContainer) {
    /**
     * Unclamped Long, read on the caller's dispatcher, unlike PendingCountAction.
     */
    suspend operator fun invoke(): Long = container.outbox.pendingCount()
}
