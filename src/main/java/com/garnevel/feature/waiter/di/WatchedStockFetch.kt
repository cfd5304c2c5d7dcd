package com.garnevel.feature.waiter.di

import com.garnevel.core.provisioning.kitchenstock.WatchedDish
import com.garnevel.core.provisioning.kitchenstock.WatchedStockClient

/**
 * Fetch the "watched" dish set using the provisioning credentials.
 *
 * Returns null when no credentials or no store id (from the credentials or the
 * request context) are available.
 */
internal suspend fun fetchWatchedStock(
    container: WaiterContainer,
): List<WatchedDish>? {
    // Without credentials no request is made.
    val creds = container.provisioningStore.credentials() ?: return null
    // The credentials' store id wins; the request context is only a fallback.
    val storeId = creds.storeId ?: container.requestContext.storeId ?: return null
    val client = WatchedStockClient(creds.baseUrl, creds.token, container.http)
    return client.fetch(storeId)
}
