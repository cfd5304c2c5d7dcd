package com.garnevel.feature.checkout

import java.math.BigDecimal
import java.util.UUID

/** A sold line as seen by the upsell engine (product / category may be null). */
data class UpsellLine(
    val productId: UUID,
    val productName: String?,
    val category: String?,
    val quantity: BigDecimal = BigDecimal.ONE,
)
