package com.garnevel.core.fnbui.deliveryasks

import java.util.UUID

/** The shared asks model. Immutable; the hub replaces it with `update`. */
data class DeliveryAsksState(
    val asks: List<DeliveryAsk> = emptyList(),
    val openId: UUID? = null,
    val hidden: Set<UUID> = emptySet(),
    val busyId: UUID? = null,
    val notice: String? = null,
) {
    /**
     * Null when no listed ask has this id; the first match wins on duplicates.
     */
    fun ask(id: UUID): DeliveryAsk? = asks.firstOrNull { it.id == id }
}
