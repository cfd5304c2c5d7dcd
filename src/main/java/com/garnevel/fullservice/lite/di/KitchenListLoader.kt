/*
 * Fetches kitchens through the container's kitchen config client, yielding null rather than a list
 * when that client is absent.
 */
package com.garnevel.fullservice.lite.di

import com.garnevel.core.model.Kitchen

internal class KitchenListLoader(private val container: AppContainer) : suspend () -> List<Kitchen>? {
    override suspend fun invoke(): List<Kitchen>? {
        val cloud = container.kitchenConfigClient() ?: return null
        return cloud.kitchens()
    }
}
