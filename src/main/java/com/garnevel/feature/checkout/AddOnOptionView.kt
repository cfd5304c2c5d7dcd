package com.garnevel.feature.checkout

import java.math.BigDecimal
import java.util.UUID

/** Display row for an add-on option. */
data class AddOnOptionView(
    val addOnId: UUID,
    val code: String,
    val description: String,
    val unitPrice: BigDecimal,
    val maxAllowed: BigDecimal,
    val taxCode: String?,
    val taxId: UUID,
    val automationId: String,
    val included: Boolean = false,
)
