package com.garnevel.retail.lite.ui

import com.garnevel.retail.lite.di.AppContainer

/**
 * Unlike syncSettings, exceptions from this refresh reach the caller.
 */
private suspend fun refreshOrderSettings(container: AppContainer) {
    // Re-read the order settings.
    container.appOrders.refreshSettings()
}
