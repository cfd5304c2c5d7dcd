/*
 * Enumerates seven kinds of promotion rule, from BuyXGetY to SpendAndGetGift.
 */
package com.garnevel.core.model

enum class PromotionRuleType {
    BuyXGetY,
    NthItemDiscount,
    TieredDiscount,
    MixAndMatch,
    QuantityBreak,
    ProductSetPricing,
    SpendAndGetGift,
}
