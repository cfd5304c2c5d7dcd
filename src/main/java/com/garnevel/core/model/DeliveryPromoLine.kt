package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

/** One promotion applied to a delivery: the promotion, its name and the discount it gave. */
data class DeliveryPromoLine(
    val promotionId: UUID,
    val name: String,
    val discount: BigDecimal,
)
