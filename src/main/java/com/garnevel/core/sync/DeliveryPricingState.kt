package com.garnevel.core.sync

import com.garnevel.core.model.DeliveryPricingSnapshot

/**
 * Pricing state. [snapshot] is the server rule set (live, or the last-known
 * cache); null means no rules are available. [live] is true only when
 * [snapshot] was just fetched from the server.
 */
data class DeliveryPricingState(
    val snapshot: DeliveryPricingSnapshot? = null,
    val live: Boolean = false,
)
