package com.garnevel.feature.checkout

import java.util.UUID

/**
 * A single checkout cart line as the discount engine sees it: the stable line id, paired with the
 * pricing-math slice ([CouponLine]).
 */
data class DiscountCascadeLine(
    val lineId: UUID,
    val couponLine: CouponLine,
)
