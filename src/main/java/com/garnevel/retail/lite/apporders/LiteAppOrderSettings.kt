/*
 * Holds a store's app-order settings as returned by LiteAppOrdersApi calls. Every field has a
 * default, so an instance can be built with no arguments, with ordering off, pickup and cash at
 * pickup on, and a thirty-minute pause length.
 */
package com.garnevel.retail.lite.apporders

import java.time.OffsetDateTime
import java.util.UUID

data class LiteAppOrderSettings(
    val storeId: UUID? = null,
    val enabled: Boolean = false,
    val slug: String? = null,
    val productIds: Set<UUID> = emptySet(),
    val restricted: Map<UUID, LiteRestriction> = emptyMap(),
    val pickup: Boolean = true,
    val delivery: Boolean = false,
    val cashAtPickup: Boolean = true,
    val cashOnDelivery: Boolean = false,
    val trustedRiders: Int = 0,
    val hasQr: Boolean = false,
    val takingOrders: Boolean = false,
    val pausedUntil: OffsetDateTime? = null,
    val pausedForMisses: Boolean = false,
    val pauseMinutes: Int = 30,
    val selfDelivery: Boolean = false,
)
