/*
 * Triggers the container's catalog sync with a no-op callback and returns its nullable Int result.
 */
package com.garnevel.retail.lite.di

internal class AppContainerForegroundCatalogRefresh(private val container: AppContainer) : suspend () -> Int? {
    override suspend fun invoke(): Int? =
        container.syncCatalogNow {}
}
