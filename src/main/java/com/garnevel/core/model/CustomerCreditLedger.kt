/*
 * Immutable record of one customer credit entry tied to a store receipt, holding an amount, its
 * date and due date, and integer-coded entry type and status.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * As a data class, equality compares every field, and the three trailing nullable fields default
 * to null when omitted.
 */
data class CustomerCreditLedger(
    val customerCreditLedgerId: UUID,
    val customerId: UUID,
    val customerName: String,
    val storeId: UUID,
    val receiptId: UUID,
    val receiptNo: String,
    val entryType: Int,
    val status: Int,
    val amount: BigDecimal,
    val date: LocalDate,
    val dueDate: LocalDate,
    val timestamp: OffsetDateTime,
    val settlementGroupId: UUID? = null,
    val cashMovementId: UUID? = null,
    val note: String? = null
)
