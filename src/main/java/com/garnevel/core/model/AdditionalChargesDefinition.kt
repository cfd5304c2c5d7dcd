/*
 * Holds one additional-charge definition as an immutable value: its amount and tax settings, the
 * lists it targets, and its sync-tracking state. Every property has a default, so callers can
 * build an instance from only the fields they know and use copy() to derive changed versions.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * The numeric settings are nullable BigDecimal, so null stays distinct from zero. The targeting
 * lists default to empty, and the four overridden SyncEntity properties start as Synced with
 * direction None.
 */
data class AdditionalChargesDefinition(
    val additionalChargesDefinitionId: UUID = EMPTY_UUID,
    val name: String = "",
    val code: String = "",
    val applyOnReceiptMin: BigDecimal? = null,
    val applyOnReceiptMax: BigDecimal? = null,
    val receiptAmountIncludeTax: Boolean = false,
    val percentage: BigDecimal? = null,
    val fixAmount: BigDecimal? = null,
    val taxRate: BigDecimal? = null,
    val taxFixed: BigDecimal? = null,
    val isDiscontinued: Boolean = false,
    /**
     * Time periods during which the charge is chargeable.
     */
    val periods: List<ValidityPeriod> = emptyList(),

    val stores: List<UUID> = emptyList(),
    val deliveryOptions: List<DeliveryOptions> = emptyList(),
    val channels: List<OrderChannel> = emptyList(),
    /**
     * Customer-tier targeting, as tier codes.
     */
    val customerTiers: List<String> = emptyList(),
    /**
     * Customer-category targeting, as category labels.
     */
    val customerCategories: List<String> = emptyList(),
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
) : SyncEntity
