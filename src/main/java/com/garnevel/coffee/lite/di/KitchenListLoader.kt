/*
 * Fetches kitchens from the config client, returning null when no client exists.
 */
package com.garnevel.coffee.lite.di

import com.garnevel.core.model.Kitchen

class KitchenListLoader(private val container: AppContainer) {
    suspend fun load(): List<Kitchen>? =
        container.kitchenConfigClient()?.kitchens()
}
