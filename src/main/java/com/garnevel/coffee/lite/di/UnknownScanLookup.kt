package com.garnevel.coffee.lite.di

import com.garnevel.core.model.ServerKnownScan
import com.garnevel.core.sync.ProductLookupClient

// Asks the server catalog whether it knows a scanned barcode. Returns null
// when the device has no credentials.
internal class UnknownScanLookup(private val container: AppContainer) {
    suspend fun lookup(barcode: String): ServerKnownScan? {
        // A null here looks the same to callers as the server not knowing the barcode.
        val creds = container.provisioningStore.credentials() ?: return null
        // A new client is built per lookup from the current credentials.
        return ProductLookupClient(creds.baseUrl, creds.token, container.http)
            .serverKnownScan(barcode)
    }
}
