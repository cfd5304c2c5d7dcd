package com.garnevel.core.model

/**
 * Declaration order sets each kind's ordinal, so reordering changes ordinal values.
 */
enum class DeliveryPromotionKind {
    /** Free delivery once the subtotal reaches [DeliveryPromotion.threshold]. */
    FreeAbove,
    FirstOrder,
    MemberPercent,
    FixedOff,
    TimeWindow,
    Code,
}
