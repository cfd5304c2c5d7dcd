package com.garnevel.fullservice.lite.di

/**
 * Runs a catalog sync immediately and passes its Int result straight back.
 */
internal class ForegroundCatalogRefreshLambda(private val container: AppContainer) : suspend () -> Int? {
    override suspend fun invoke(): Int? {
        // Progress messages are ignored during a foreground refresh.
        return container.syncCatalogNow {}
    }
}
