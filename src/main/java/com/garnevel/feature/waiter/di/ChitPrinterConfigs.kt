package com.garnevel.feature.waiter.di

import com.garnevel.core.fnbui.printerConfigsForStore

/** Supports loading available printer configs for chits */
internal class ChitPrinterConfigs(private val container: WaiterContainer) {

    /** Provides the printer configs of the current store, or null if there is no client or the request fails */
    suspend fun load() = container.printerConfigClient()?.list(100)?.getOrNull()?.let { printerConfigsForStore(it, container.requestContext.storeId) }
}
