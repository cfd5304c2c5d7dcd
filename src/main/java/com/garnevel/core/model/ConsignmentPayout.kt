/*
 * Immutable record of one supplier payout for a consignment settlement, carrying its docket lines
 * and counted cash denominations.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * All fields have defaults, so a blank payout needs no arguments; approver, payer and timestamp
 * stay null until set.
 */
data class ConsignmentPayout(
    val cashMovementId: UUID = EMPTY_UUID,
    val settlementNo: String = "",
    val supplierName: String = "",
    val amount: BigDecimal = BigDecimal.ZERO,
    val category: String = "SupplierPayment",
    val method: String = "Cash",
    val approvedBy: String? = null,
    val paidByName: String? = null,
    val timestamp: OffsetDateTime? = null,
    val lines: List<ConsignmentDocketLine> = emptyList(),
    val denominations: List<CashDenomination> = emptyList(),
)
