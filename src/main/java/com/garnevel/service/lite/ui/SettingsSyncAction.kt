package com.garnevel.service.lite.ui

import com.garnevel.service.lite.di.AppContainer
import kotlinx.coroutines.CoroutineScope

/**
 * Runs a settings sync; a failure is caught and ignored.
 */
internal class SettingsSyncAction(private val container: AppContainer) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The Result is discarded, so callers cannot tell whether sync succeeded.
        runCatching { container.settingsViewModel.syncNow() }
    }
}
