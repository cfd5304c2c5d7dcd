package com.garnevel.feature.checkout

import com.garnevel.core.model.PromotionRuleType
import java.math.BigDecimal
import java.util.UUID

/** Trace of a promotion rule that produced a discount. */
data class AppliedPromotionRule(
    val promotionId: UUID,
    val promotionName: String,
    val ruleType: PromotionRuleType?,
    val ruleName: String,
    val discount: BigDecimal,
)
