package com.garnevel.core.model

import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * A named pricing tier.
 */
data class PricingTier(
    val pricingTierId: UUID = EMPTY_UUID,
    val name: String = "",
    val code: String = "",
    val isDiscontinued: Boolean = false,
    val validFrom: LocalDate = PRICING_EPOCH,
    val validUntil: LocalDate? = null,
    val customerTiers: List<String> = emptyList(),
    /** Store UUIDs this tier applies to. */
    val stores: List<UUID> = emptyList(),
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
) : SyncEntity
