/*
 * Bundles success and not-found flags with an optional error message and settlement.
 */
package com.garnevel.core.stockops

data class ConsignmentOpenSettlementResult(
    val success: Boolean,
    val notFound: Boolean,
    val error: String?,
    val settlement: ConsignmentOpenSettlement?,
)
