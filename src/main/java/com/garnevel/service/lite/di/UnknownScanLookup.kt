package com.garnevel.service.lite.di

// Asks the server about a scanned code the local catalog doesn't know.
internal class UnknownScanLookup(private val container: AppContainer) {
    // Re-reads creds on each call; returns null when the device has no credentials.
    suspend operator fun invoke(barcode: String): com.garnevel.core.model.ServerKnownScan? {
        val creds = container.provisioningStore.credentials() ?: return null
        // A new client is built on every call, so a changed base URL or token applies to the next
        // scan.
        val lookup = com.garnevel.core.sync.ProductLookupClient(
            baseUrl = creds.baseUrl,
            token = creds.token,
            http = container.http,
        )
        return lookup.serverKnownScan(barcode)
    }
}
