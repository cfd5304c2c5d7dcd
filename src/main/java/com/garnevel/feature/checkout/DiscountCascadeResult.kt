package com.garnevel.feature.checkout

import java.math.BigDecimal

/** The resolved discount for the cart. */
data class DiscountCascadeResult(
    val promotion: PromotionOutcome,
    val coupon: CouponResult?,
    val loyalty: LoyaltyRedemptionPreview?,
    val couponRemoved: Boolean,
    val loyaltyRemoved: Boolean,
    val totalDiscount: BigDecimal,
)
