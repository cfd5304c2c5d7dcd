package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * One voucher usage record: which coupon was used, the amount, and who/where/when it was rung.
 */
data class CouponUsage(
    val couponUsageId: UUID = EMPTY_UUID,
    val couponId: UUID = EMPTY_UUID,
    val code: String = "",
    val date: LocalDate = LocalDate.of(1970, 1, 1),
    val timestamp: OffsetDateTime? = null,
    val customerId: UUID = EMPTY_UUID,
    val tillId: UUID = EMPTY_UUID,
    val ticketNo: String = "",
    val tillNo: String = "",
    val ticketId: UUID = EMPTY_UUID,
    val receiptId: UUID = EMPTY_UUID,
    val cashierId: UUID = EMPTY_UUID,
    val amount: BigDecimal = BigDecimal.ZERO,
    val isDiscontinued: Boolean = false,
)
