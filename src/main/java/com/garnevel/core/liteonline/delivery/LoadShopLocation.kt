package com.garnevel.core.liteonline.delivery

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pull the shop's stored record. */
internal suspend fun loadShopLocation(client: ShopLocationClient): ShopLocation =
    withContext(Dispatchers.IO) { client.load() }
