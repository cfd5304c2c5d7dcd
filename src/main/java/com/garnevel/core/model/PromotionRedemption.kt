/*
 * Records one promotion redemption: customer, date, ticket and discount amount.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Every field but the nullable timestamp has a non-null default, with date at 1970-01-01.
 */
data class PromotionRedemption(
    val promotionRedemptionId: UUID = EMPTY_UUID,
    val promotionId: UUID = EMPTY_UUID,
    val customerId: UUID = EMPTY_UUID,
    val date: LocalDate = LocalDate.of(1970, 1, 1),
    val ticketId: UUID = EMPTY_UUID,
    val ticketNo: String = "",
    val discountAmount: BigDecimal = BigDecimal.ZERO,
    val timestamp: OffsetDateTime? = null,
)
