/*
 * Holds one promotion rule's settings as an immutable value: a rule type plus trigger, reward,
 * nth-item, tiered, mix-and-match, quantity-break, product-set and spend-tier fields. Being a data
 * class, it compares by content and can be varied with copy().
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

/**
 * Every parameter has a default, so a rule can be built naming only the fields it needs. Unset
 * rules default to BuyXGetY and active, trigger and reward quantities to one, interval and
 * required count to three, and bundle price, set price and nth-item percentage to zero.
 */
data class PromotionRule(
    val ruleType: PromotionRuleType = PromotionRuleType.BuyXGetY,
    val name: String? = null,
    val isActive: Boolean = true,
    val triggerProductIds: List<UUID> = emptyList(),
    val triggerCategories: List<String> = emptyList(),
    val triggerProductId: UUID? = null,
    val triggerCategory: String? = null,
    val triggerQuantity: BigDecimal = BigDecimal.ONE,
    val rewardProductId: UUID? = null,
    val rewardCategory: String? = null,
    val rewardQuantity: BigDecimal = BigDecimal.ONE,
    val rewardType: RewardType = RewardType.Free,
    val rewardPercentage: BigDecimal? = null,
    val rewardFixedValue: BigDecimal? = null,
    val rewardOptions: List<RewardOption> = emptyList(),
    val nthItemProductIds: List<UUID> = emptyList(),
    val nthItemCategories: List<String> = emptyList(),
    val nthItemInterval: Int = 3,
    val nthItemDiscountPercentage: BigDecimal = BigDecimal.ZERO,
    val nthItemDiscountValue: BigDecimal? = null,
    val tieredSteps: List<TieredDiscountStep> = emptyList(),
    val mixAndMatchCategories: List<String> = emptyList(),
    val mixAndMatchProductIds: List<UUID> = emptyList(),
    val mixAndMatchRequiredCount: Int = 3,
    val mixAndMatchBundlePrice: BigDecimal = BigDecimal.ZERO,
    val quantityBreakSteps: List<QuantityBreakStep> = emptyList(),
    val quantityBreakProductId: UUID? = null,
    val quantityBreakCategory: String? = null,
    val productSetSlots: List<ProductSetSlot> = emptyList(),
    val productSetPrice: BigDecimal = BigDecimal.ZERO,
    val spendAndGetGiftTiers: List<SpendAndGetGiftTier> = emptyList(),
)
