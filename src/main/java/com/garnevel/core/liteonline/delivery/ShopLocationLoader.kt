package com.garnevel.core.liteonline.delivery

/** Reads the shop location through a [ShopLocationClient]. */
class ShopLocationLoader(private val client: ShopLocationClient) {
    /** The stored location, or null when loading it fails. */
    suspend fun loadOrNull(): ShopLocation? = runCatching { client.load() }.getOrNull()
}
