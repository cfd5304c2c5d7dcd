package com.garnevel.core.liteonline.delivery

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the shop location through a [ShopLocationClient]. */
class ShopLocationLoader(private val client: ShopLocationClient) {
    /** The stored location, or null when loading it fails. */
    suspend fun loadOrNull(): ShopLocation? = runCatching { withContext(Dispatchers.IO) { client.load() } }.getOrNull()
}
