package com.garnevel.service.lite.ui

import com.garnevel.service.lite.di.AppContainer

/** Reads the service desk's needs-attention count. */
internal class NeedsAttentionAction(private val container: AppContainer) {
    /**
     * Runs on the caller's dispatcher, with no IO switch, unlike PendingCountAction.
     */
    suspend operator fun invoke(): Int = container.serviceDesk.needsAttentionCount()
}
