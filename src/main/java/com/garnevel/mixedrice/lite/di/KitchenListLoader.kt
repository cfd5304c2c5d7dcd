package com.garnevel.mixedrice.lite.di

import com.garnevel.core.model.Kitchen

/**
 * Kitchen option list loader: kitchens from the kitchen config client, or null
 * when no client is available.
 */
class KitchenListLoader(private val app: AppContainer) {
    suspend operator fun invoke(): List<Kitchen>? {
        // Null means no client is available, which is different from the client returning an empty
        // list.
        val client = app.kitchenConfigClient() ?: return null
        return client.kitchens()
    }
}
