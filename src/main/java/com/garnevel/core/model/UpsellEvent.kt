/*
 * Records one upsell suggestion shown on a ticket at a store till, naming the product, where it
 * came from and its outcome.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Every field has a default, so no-argument construction works; only customerId, timestamp and
 * revenue are nullable.
 */
data class UpsellEvent(
    val upsellEventId: UUID = EMPTY_UUID,
    val ticketId: UUID = EMPTY_UUID,
    val storeId: UUID = EMPTY_UUID,
    val tillId: UUID = EMPTY_UUID,
    val cashierId: String = "",
    val customerId: UUID? = null,
    val businessDate: LocalDate = LocalDate.of(1970, 1, 1),
    val timestamp: OffsetDateTime? = null,
    val suggestedProductId: UUID = EMPTY_UUID,
    val suggestedProductName: String = "",
    val sourceType: UpsellSourceType = UpsellSourceType.Pairing,
    val sourceId: UUID = EMPTY_UUID,
    val outcome: UpsellOutcome = UpsellOutcome.Shown,
    val revenue: BigDecimal? = null,
    val channel: String = "",
)
