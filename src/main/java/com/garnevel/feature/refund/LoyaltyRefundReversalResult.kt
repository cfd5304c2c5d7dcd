package com.garnevel.feature.refund

import com.garnevel.core.model.LoyaltyProgramPoint
import java.math.BigDecimal

/**
 * The result of reversing loyalty points for a refund — the [rows] for the refund and the customer's new
 * [newBalance].
 */
data class LoyaltyRefundReversalResult(
    val rows: List<LoyaltyProgramPoint>,
    val newBalance: java.math.BigDecimal,
)
