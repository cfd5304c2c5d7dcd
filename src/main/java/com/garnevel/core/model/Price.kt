package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * A price, valid for one product + store + pricing tier combination over a date
 * range.
 */
data class Price(
    val priceId: UUID = EMPTY_UUID,
    val storeId: UUID = EMPTY_UUID,
    val pricingTierId: UUID = EMPTY_UUID,
    val productId: UUID = EMPTY_UUID,
    val validFrom: LocalDate = PRICING_EPOCH,
    val validUntil: LocalDate? = null,
    val selling: BigDecimal = BigDecimal.ZERO,
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
) : SyncEntity
