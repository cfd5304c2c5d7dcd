package com.garnevel.core.model

import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Price catalog — a price list active for a time period. [validFrom]/[validUntil]
 * scope availability (a null [validUntil] means no end); [periods] holds the validity
 * periods. [allowUnlisted] tells whether items not listed in the catalog may be offered.
 */
data class Catalog(
    val catalogId: UUID = EMPTY_UUID,
    val name: String = "",
    val code: String = "",
    val isDiscontinued: Boolean = false,
    val validFrom: LocalDate = PRICING_EPOCH,
    val validUntil: LocalDate? = null,
    val stores: List<UUID> = emptyList(),
    val periods: List<ValidityPeriod> = emptyList(),
    val allowUnlisted: Boolean = true,
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
) : SyncEntity
