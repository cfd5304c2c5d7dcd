package com.garnevel.core.stockops

import java.math.BigDecimal
import java.util.UUID

/** One counted line in a count-in run. */
data class AuditLineSubmit(
    val barcode: String,
    val productId: UUID?,
    val countedUnit: BigDecimal,
    /** The computed stock the count is compared against. */
    val computedStock: BigDecimal,
    val reason: VarianceReason?,
    val note: String?,
)
