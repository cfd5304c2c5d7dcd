/*
 * Bundles a discount total with gifts, applied promotion ids and applied rules. Each field
 * defaults to zero or empty.
 */
package com.garnevel.feature.checkout

import java.math.BigDecimal
import java.util.UUID

data class PromotionOutcome(
    val discount: BigDecimal = BigDecimal.ZERO,
    val gifts: List<PromotionGift> = emptyList(),
    val appliedPromotionIds: List<UUID> = emptyList(),
    val appliedRules: List<AppliedPromotionRule> = emptyList()
)
