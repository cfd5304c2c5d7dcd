package com.garnevel.mixedrice.lite.di

import com.garnevel.core.model.ServerKnownScan
import com.garnevel.core.sync.ProductLookupClient

/**
 * Looks up a scanned code on the server so an unknown scan can be identified.
 * Returns null when the device has no credentials.
 */
internal class UnknownScanLookup(private val container: AppContainer) :
    suspend (String) -> ServerKnownScan? {
    override suspend fun invoke(scan: String): ServerKnownScan? {
        // Returns null without any network call when there are no credentials.
        val creds = container.provisioningStore.credentials() ?: return null
        // A new client is built per lookup from the current credentials.
        return ProductLookupClient(creds.baseUrl, creds.token, container.http)
            .serverKnownScan(scan)
    }
}
