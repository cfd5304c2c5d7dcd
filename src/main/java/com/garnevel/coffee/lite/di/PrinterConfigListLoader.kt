/*
 * Fetches printer configs from the kitchen config client, returning null when no client exists.
 */
package com.garnevel.coffee.lite.di

import com.garnevel.core.model.PrinterConfig

class PrinterConfigListLoader(private val container: AppContainer) {
    suspend fun load(): List<PrinterConfig>? =
        container.kitchenConfigClient()?.printerConfigs()
}
