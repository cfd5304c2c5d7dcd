package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

/**
 * A reward (upsell) line on a product:
 *
 *  - [rewardType]: Free / Percentage / FixedValue.
 *  - [percentage]: the reward's percentage when [rewardType] is Percentage.
 *  - [value]: the reward's value when [rewardType] is FixedValue.
 *  - [rankingPrice]: the price used to rank rewards.
 *  - [upsellScript] / [upsellDisplayReason]: cashier-facing prompt text + reason label.
 *  - [upsellPriority]: display priority.
 */
data class RewardOption(
    val id: UUID? = null,
    val productId: UUID,
    val rewardType: RewardType = RewardType.FixedValue,
    val percentage: BigDecimal? = null,
    val value: BigDecimal? = null,
    val rankingPrice: BigDecimal? = null,
    val upsellScript: String? = null,
    val upsellDisplayReason: String? = null,
    val upsellPriority: Int = 0,
)
