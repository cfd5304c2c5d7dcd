package com.garnevel.feature.checkout

import java.math.BigDecimal
import java.util.UUID

/** The unit price of one line, keyed by its line id. */
data class DiscountLinePrice(
    val lineId: UUID,
    val unitPrice: BigDecimal,
)
