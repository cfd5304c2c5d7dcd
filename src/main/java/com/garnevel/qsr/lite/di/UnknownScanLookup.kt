package com.garnevel.qsr.lite.di

import com.garnevel.core.model.ServerKnownScan
import com.garnevel.core.sync.ProductLookupClient

/** Online server lookup for an unknown scan; null when the device is not provisioned. */
class UnknownScanLookup(
    private val container: AppContainer,
) {
    suspend fun lookup(
        barcode: String,
    ): ServerKnownScan? {
        // Without credentials no client is built and no network call is made.
        val creds = container.provisioningStore.credentials()
            ?: return null
        // Built per call, so changed credentials apply on the next lookup.
        val client = ProductLookupClient(
            creds.baseUrl,
            creds.token,
            container.http,
        )
        return client.serverKnownScan(barcode)
    }
}
