/*
 * Immutable record of an extra charge, tied to its definition by id, with code, amount and tax.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

/**
 * Every field has a default, so it can be built without arguments.
 */
data class AdditionalCharge(
    val additionalChargeDefinitionId: UUID = EMPTY_UUID,
    val code: String = "",
    val itemDescription: String? = null,
    val amount: BigDecimal = BigDecimal.ZERO,
    val tax: BigDecimal = BigDecimal.ZERO,
)
