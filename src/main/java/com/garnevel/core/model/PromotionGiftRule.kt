/*
 * Describes a gift product granted under a condition, with conditionType defaulting to
 * MinReceiptAmount; the trigger and threshold fields are nullable and optional.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

/**
 * giftQuantity and maxGiftPerTicket both default to one, though the per-ticket cap is nullable.
 */
data class PromotionGiftRule(
    val giftProductId: UUID = EMPTY_UUID,
    val giftProductName: String? = null,
    val giftQuantity: BigDecimal = BigDecimal.ONE,
    val conditionType: GiftConditionType = GiftConditionType.MinReceiptAmount,
    val triggerProductId: UUID? = null,
    val triggerCategory: String? = null,
    val minTriggerQuantity: BigDecimal? = null,
    val minReceiptAmount: BigDecimal? = null,
    val maxGiftPerTicket: Int? = 1,
    val requiresServiceCounterCollection: Boolean = false,
)
