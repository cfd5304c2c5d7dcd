package com.garnevel.mixedrice.lite.ui

import com.garnevel.mixedrice.lite.di.AppContainer

/** Runs a settings sync; failures are ignored. */
suspend fun syncSettings(container: AppContainer) {
    // runCatching catches every Throwable, including cancellation, and its result is discarded.
    runCatching { container.settingsViewModel.syncNow() }
}
