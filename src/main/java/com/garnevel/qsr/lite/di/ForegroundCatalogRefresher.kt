package com.garnevel.qsr.lite.di

/** Suspending foreground catalog pull — see [AppContainer.syncCatalogNow]. */
internal class ForegroundCatalogRefresher(private val container: AppContainer) {
    /**
     * Returns the Int from syncCatalogNow unchanged; its message callback is empty, so progress
     * text is dropped.
     */
    suspend fun refresh(): Int? = container.syncCatalogNow { /* messages are discarded */ }
}
