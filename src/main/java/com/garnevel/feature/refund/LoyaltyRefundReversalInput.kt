/*
 * Carries everything build needs: the sale and refund amounts, the customer's current balance, the
 * sale's ledger rows, and the identifiers copied onto each new row.
 */
package com.garnevel.feature.refund

import com.garnevel.core.model.LoyaltyProgramPoint
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * existingLedgerIds defaults to empty, so every positive leg gets written.
 */
data class LoyaltyRefundReversalInput(
    val returnedReceiptId: UUID,
    val loyaltyProgramId: UUID,
    val programCode: String,
    val customerId: UUID,
    val ticketId: UUID,
    val ticketNo: String,
    val receiptNo: String,
    val paidAmount: BigDecimal,
    val refundedAmount: BigDecimal,
    val currentBalance: BigDecimal,
    val saleLedger: List<LoyaltyProgramPoint>,
    val existingLedgerIds: Set<UUID> = emptySet(),
    val timestamp: OffsetDateTime,
)
