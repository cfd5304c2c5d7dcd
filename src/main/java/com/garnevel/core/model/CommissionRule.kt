/*
 * Immutable record pairing a product with its commission percentage, assistant percentage and
 * active flag, all defaulted so a rule can be built without arguments.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

data class CommissionRule(
    val commissionRuleId: UUID = EMPTY_UUID,
    val productId: UUID = EMPTY_UUID,
    val commissionPercent: BigDecimal = BigDecimal.ZERO,
    val isActive: Boolean = true,
    val assistantPercent: BigDecimal = BigDecimal.ZERO
)
