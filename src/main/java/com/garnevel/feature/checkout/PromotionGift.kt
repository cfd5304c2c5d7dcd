/*
 * Describes a product quantity given by a promotion. Service-counter collection defaults to false
 * and the reason to null.
 */
package com.garnevel.feature.checkout

import java.math.BigDecimal
import java.util.UUID

data class PromotionGift(
    val productId: UUID,
    val productName: String?,
    val quantity: BigDecimal,
    val sourcePromotionId: UUID,
    val requiresServiceCounterCollection: Boolean = false,
    val reason: String? = null
)
