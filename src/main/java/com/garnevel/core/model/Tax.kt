/*
 * Immutable tax record that combines a current rate and scheme with a dated rate history, and
 * carries the SyncEntity sync-state fields.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Only taxId is required; the defaults give a zero-rate Standard tax that is marked Synced and has
 * no sync error.
 */
data class Tax(
    val taxId: UUID,
    val name: String = "",
    val code: String = "",
    val note: String = "",
    val applyOnReceipt: Boolean = false,
    val isDiscontinued: Boolean = false,
    val rate: BigDecimal = BigDecimal.ZERO,
    val scheme: TaxScheme = TaxScheme.Standard,
    val rateHistory: List<TaxRateHistory> = emptyList(),
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
) : SyncEntity
