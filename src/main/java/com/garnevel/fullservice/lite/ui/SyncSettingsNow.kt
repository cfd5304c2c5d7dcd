/*
 * Runs the settings sync, and runCatching stops any exception it throws from reaching callers.
 */
package com.garnevel.fullservice.lite.ui

import com.garnevel.fullservice.lite.di.AppContainer

internal suspend fun syncSettingsNow(container: AppContainer) {
    runCatching { container.settingsViewModel.syncNow() }
}
