package com.garnevel.retail.lite.di

import com.garnevel.core.model.ServerKnownScan
import com.garnevel.core.sync.ProductLookupClient

/**
 * Asks the server about a scanned barcode using the device's credentials.
 * Returns null when the device has no credentials yet.
 */
internal class ServerKnownScanLookup(
    private val container: AppContainer,
) {
    suspend operator fun invoke(barcode: String): ServerKnownScan? {
        // Credentials are read on each call, so a device provisioned later is picked up. With
        // none, no request is made.
        val creds  = container.provisioningStore.credentials() ?: return null
        val client = ProductLookupClient(creds.baseUrl, creds.token, container.http)
        return client.serverKnownScan(barcode)
    }
}
