package com.garnevel.mixedrice.lite.di

import com.garnevel.core.model.PrinterConfig

/** Printer option list loader (null = no client; same contract as [KitchenListLoader]). */
class PrinterConfigListLoader(private val app: AppContainer) {
    suspend operator fun invoke(): List<PrinterConfig>? {
        // Printer configs also come from the kitchen config client; a missing client gives null.
        val client = app.kitchenConfigClient() ?: return null
        return client.printerConfigs()
    }
}
