package com.garnevel.core.fnbui.liteorders

import com.garnevel.core.liteonline.delivery.DeliveryPricingView
import com.garnevel.core.liteonline.delivery.HttpDeliveryPricingClient

/**
 * Load the delivery zone pricing. Never throws; any failure yields null.
 */
internal suspend fun LiteOrdersConnection.loadDeliveryZones(): DeliveryPricingView? =
    runCatching {
        // The token is passed as a lambda, so the client reads it when called. A null token
        // becomes empty.
        HttpDeliveryPricingClient(baseUrl, { token ?: "" }).load()
    }.getOrNull()
