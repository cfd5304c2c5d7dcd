/*
 * Holds one promotion's id, name, rule name, optional rule type and discount amount.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

data class ServicePromotionSnapshot(
    val promotionId: UUID,
    val promotionName: String,
    val ruleType: String?,
    val ruleName: String,
    val discount: BigDecimal,
)
