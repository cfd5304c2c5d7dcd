/*
 * Holds one immutable trade-in allocation: a gold buy-back's value and net weight, optional links
 * to draft, customer, cashier and terminal, the applied, payout and retained amounts, and a
 * TradeInAllocationState.
 */
package com.garnevel.core.data

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Only val fields, so a changed allocation is a new instance made with copy; unless given, amounts
 * start at zero, seq at 0 and version at 1.
 */
data class TradeInAllocationRecord(
    val allocationId: UUID,
    val goldBuyBackId: UUID,
    val buyBackNo: String,
    val draftId: UUID?,
    val customerId: UUID?,
    val ownerCashierId: UUID?,
    val ownerCashierName: String?,
    val terminalId: UUID?,
    val value: BigDecimal,
    val netWeightGrams: BigDecimal,
    val applied: BigDecimal = BigDecimal.ZERO,
    val payout: BigDecimal = BigDecimal.ZERO,
    val payoutMethod: String? = null,
    val payoutReference: String? = null,
    val retained: BigDecimal = BigDecimal.ZERO,
    val state: TradeInAllocationState,
    val operationId: UUID? = null,
    val ticketId: UUID? = null,
    val seq: Long = 0L,
    val version: Long = 1L,
    val note: String? = null,
    val updatedAt: OffsetDateTime,
)
