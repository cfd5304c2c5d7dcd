package com.garnevel.feature.checkout

import com.garnevel.core.model.ProductVariance
import java.math.BigDecimal
import java.util.UUID

/** One selectable option within a [VarianceGroup]. */
data class VarianceOptionView(
    val productVarianceId: UUID,
    val productVariance: ProductVariance,
    val label: String,
    val price: BigDecimal,
    /** Accessibility id used by UI automation. */
    val automationId: String,
)
