package com.garnevel.service.lite.di

// Runs a catalog sync, ignoring progress messages.
internal class ForegroundCatalogRefresher(private val container: AppContainer) {
    /**
     * The Int is passed straight through from syncCatalogNow, with no progress shown.
     */
    suspend operator fun invoke(): Int? =
        container.syncCatalogNow { }
}
