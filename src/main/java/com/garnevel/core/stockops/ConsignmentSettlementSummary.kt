/*
 * Immutable settlement summary row; openedAt is its only nullable field and is held as a string.
 */
package com.garnevel.core.stockops

import java.math.BigDecimal
import java.util.UUID

data class ConsignmentSettlementSummary(
    val consignmentSettlementId: UUID,
    val no: String,
    val status: String,
    val openedAt: String?,
    val lineCount: Int,
    val payableAmount: BigDecimal
)
