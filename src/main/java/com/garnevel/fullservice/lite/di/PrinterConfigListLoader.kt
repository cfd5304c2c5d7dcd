/*
 * Fetches printer configs through the kitchen config client, yielding null rather than a list when
 * no client exists.
 */
package com.garnevel.fullservice.lite.di

import com.garnevel.core.model.PrinterConfig

internal class PrinterConfigListLoader(private val container: AppContainer) : suspend () -> List<PrinterConfig>? {
    override suspend fun invoke(): List<PrinterConfig>? {
        val cloud = container.kitchenConfigClient() ?: return null
        return cloud.printerConfigs()
    }
}
