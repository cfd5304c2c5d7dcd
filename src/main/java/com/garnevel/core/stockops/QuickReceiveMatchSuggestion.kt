/*
 * Carries one candidate product for a quick-receive match, with an integer score and the reasons
 * behind it.
 */
package com.garnevel.core.stockops

import java.util.UUID

data class QuickReceiveMatchSuggestion(
    val productId: UUID,
    val code: String,
    val name: String,
    val score: Int,
    val reasons: List<String> = emptyList(),
    val unitCost: java.math.BigDecimal = java.math.BigDecimal.ZERO,
    val sellingPrice: java.math.BigDecimal? = null
)
