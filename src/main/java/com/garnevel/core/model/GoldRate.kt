package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Gold Rate entity representing gold rates by purity and date.
 */
data class GoldRate(
    val goldRateId: UUID,
    val date: LocalDate,
    val purityCode: String = "",
    val name: String = "",
    val purityFactor: BigDecimal? = null,
    val buyPerGram: BigDecimal = BigDecimal.ZERO,
    val sellPerGram: BigDecimal = BigDecimal.ZERO,
    val defaultMakingChargePerGram: BigDecimal? = null,
    val source: String? = null,
    val quotedAt: OffsetDateTime? = null,
    val setBy: String? = null,
    val storeId: UUID? = null,
    val notes: String? = null,
    val isDiscontinued: Boolean = false,
    val version: Int? = null,
    val quotedUnit: String? = null,
    val quotedBuy: BigDecimal? = null,
    val quotedSell: BigDecimal? = null,
    val metalForm: String? = null,
    val round: Int? = null,
    val validUntil: OffsetDateTime? = null
) {
    /**
     * Calculate the spread (difference between buy and sell rates).
     */
    val spreadPerGram: BigDecimal
        get() = sellPerGram - buyPerGram
}
