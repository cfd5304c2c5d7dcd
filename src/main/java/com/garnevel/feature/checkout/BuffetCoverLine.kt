package com.garnevel.feature.checkout

import com.garnevel.core.model.BuffetGuestCategory
import java.math.BigDecimal

/** A quantified cover line: [quantity] guests of [category] at [unitPrice]. */
data class BuffetCoverLine(
    val category: BuffetGuestCategory,
    val quantity: Int,
    val unitPrice: BigDecimal,
    val productCode: String,
    val description: String,
)
