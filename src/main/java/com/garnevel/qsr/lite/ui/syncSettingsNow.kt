/*
 * Starts an immediate settings sync; the caller gets no success or failure signal.
 */
package com.garnevel.qsr.lite.ui

import com.garnevel.qsr.lite.di.AppContainer

internal suspend fun syncSettingsNow(container: AppContainer) {
    // Sync failures are swallowed.
    runCatching { container.settingsViewModel.syncNow() }
}
