package com.garnevel.coffee.lite.di

/** Re-pulls the catalog for the foreground refresh hook, ignoring progress messages. */
class ForegroundCatalogRefresher(private val container: AppContainer) {
    /**
     * The empty lambda drops progress messages; the Int result passes through unchanged.
     */
    suspend fun refresh(): Int? =
        container.syncCatalogNow { }
}
