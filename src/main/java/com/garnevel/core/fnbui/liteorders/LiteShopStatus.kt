/*
 * Whether the shop takes orders, with an optional pause end, a misses flag and a pause length that
 * defaults to 30.
 */
package com.garnevel.core.fnbui.liteorders

import java.time.OffsetDateTime

data class LiteShopStatus(
    val takingOrders: Boolean,
    val pausedUntil: OffsetDateTime? = null,
    val pausedForMisses: Boolean = false,
    val pauseMinutes: Int = 30,
)
