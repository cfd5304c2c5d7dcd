package com.garnevel.mixedrice.lite.net

import okhttp3.OkHttpClient

/**
 * Write surface for the product catalog, bound to one server and device token. Product edits
 * themselves go through the shared Lite Menu (`LiteMenuHost.connection()`); this client only
 * carries the server, token and HTTP client of the provisioned device.
 */
class ProductWriteClient(
    baseUrl: String,
    private val token: String,
    private val http: OkHttpClient = OkHttpClient(),
) {
    private val base = baseUrl.trimEnd('/')
}
