package com.garnevel.feature.checkout

import com.garnevel.core.model.Coupon
import com.garnevel.core.model.LoyaltyProgram
import com.garnevel.core.model.Promotion
import java.math.BigDecimal

/**
 * Everything the discount cascade prices a cart from: the cart lines, the coupon context, a manual
 * discount, the promotions, an optional coupon and the loyalty program with its balance and points.
 */
data class DiscountCascadeInput(
    val lines: List<DiscountCascadeLine>,
    val context: CouponContext,
    val manualDiscount: BigDecimal = BigDecimal.ZERO,
    val promotions: List<Promotion> = emptyList(),
    val coupon: Coupon? = null,
    val loyaltyProgram: LoyaltyProgram? = null,
    val loyaltyBalance: BigDecimal = BigDecimal.ZERO,
    val requestedPoints: BigDecimal? = null,
)
