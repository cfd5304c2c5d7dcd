/*
 * Holds the outcome of applying a coupon: whether it succeeded, the discount, and the subtotal and
 * total that result.
 */
package com.garnevel.feature.checkout

import com.garnevel.core.model.CouponBadgeKind
import com.garnevel.core.model.CouponFailureReason
import com.garnevel.core.model.EMPTY_UUID
import java.math.BigDecimal
import java.util.UUID

/**
 * reason, requiredAmount and shortfall are nullable, so a result can leave failure details unset.
 */
data class CouponResult(
    val success: Boolean,
    val reason: CouponFailureReason?,
    val discountAmount: BigDecimal,
    val subtotal: BigDecimal,
    val newTotal: BigDecimal,
    val requiredAmount: BigDecimal? = null,
    val shortfall: BigDecimal? = null,
    val badge: CouponBadgeKind = CouponBadgeKind.Amount,
    val couponId: UUID = EMPTY_UUID
)
