package com.garnevel.fullservice.lite.di

import com.garnevel.core.model.ServerKnownScan
import com.garnevel.core.sync.ProductLookupClient

/**
 * Asks the server about an unknown scan. Returns null when the device has no credentials.
 */
class UnknownScanGate(private val container: AppContainer) {
    suspend operator fun invoke(code: String): ServerKnownScan? {
        val creds = container.provisioningStore.credentials() ?: return null
        // A new client is built per scan, so it always uses the credentials stored at that moment.
        return ProductLookupClient(creds.baseUrl, creds.token, container.http)
            .serverKnownScan(code)
    }
}
