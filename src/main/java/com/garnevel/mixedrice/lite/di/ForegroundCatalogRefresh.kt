package com.garnevel.mixedrice.lite.di

/**
 * Foreground catalog refresh; progress messages from the sync are ignored.
 * Returns the count reported by [AppContainer.syncCatalogNow].
 */
class ForegroundCatalogRefresh(private val app: AppContainer) {
    /**
     * The empty lambda drops every progress message, so only the final count returns.
     */
    suspend operator fun invoke(): Int? =
        app.syncCatalogNow { }
}
