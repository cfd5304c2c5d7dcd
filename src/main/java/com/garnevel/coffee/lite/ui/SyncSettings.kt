package com.garnevel.coffee.lite.ui

import com.garnevel.coffee.lite.di.AppContainer

/**
 * Runs [com.garnevel.coffee.lite.ui.settings.SettingsViewModel.syncNow], ignoring its result
 * and any failure.
 */
internal suspend fun syncSettings(container: AppContainer) {
    // Any exception from syncNow is caught and dropped, so callers never see failure.
    runCatching { container.settingsViewModel.syncNow() }
}
