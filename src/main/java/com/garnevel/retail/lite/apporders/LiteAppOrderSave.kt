/*
 * Request body for LiteAppOrdersApi.save; selfDelivery defaults to null, unlike the other options.
 */
package com.garnevel.retail.lite.apporders

import java.util.UUID

data class LiteAppOrderSave(
    val enabled: Boolean,
    val productIds: Set<UUID>,
    val pickup: Boolean,
    val delivery: Boolean,
    val cashAtPickup: Boolean,
    val selfDelivery: Boolean? = null,
)
