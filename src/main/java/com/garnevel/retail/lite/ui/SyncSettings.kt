package com.garnevel.retail.lite.ui

import com.garnevel.retail.lite.di.AppContainer

/**
 * runCatching also catches CancellationException, so cancellation is not rethrown here.
 */
private suspend fun syncSettings(container: AppContainer) {
    // Sync failures are swallowed; they are not fatal here.
    runCatching { container.settingsViewModel.syncNow() }
}
