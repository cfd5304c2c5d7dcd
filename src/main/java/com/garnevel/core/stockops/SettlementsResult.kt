/*
 * Pairs a list of settlement summaries with a success flag and an optional error message.
 */
package com.garnevel.core.stockops

data class SettlementsResult(
    val success: Boolean,
    val error: String?,
    val settlements: List<SettlementSummary>
)
