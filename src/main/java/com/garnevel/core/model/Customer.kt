/*
 * Holds one customer's identity, contact, membership, balance, identity-document and consent data
 * as an immutable value, together with the four sync-tracking fields that SyncEntity requires.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Every property has a default, so Customer() builds with no arguments, with amounts at
 * BigDecimal.ZERO and optional dates and documents at null. The sync fields default to Synced and
 * None unless they are passed in. Data-class equality compares all properties, the sync fields
 * included.
 */
data class Customer(
    val customerId: UUID = EMPTY_UUID,
    val no: String = "",
    val name: String = "",
    val telephone: String = "",
    val category: String = "",
    val tier: String = "",
    val membershipTier: String = "",
    val membershipTierId: UUID? = null,
    val loyaltyPointsBalance: BigDecimal = BigDecimal.ZERO,
    val currentArBalance: BigDecimal = BigDecimal.ZERO,
    val since: LocalDate? = null,
    val totalVisits: Int = 0,
    val lifetimeValue: BigDecimal = BigDecimal.ZERO,
    val lastPurchaseAt: OffsetDateTime? = null,
    val icNumber: String? = null,
    val passportNumber: String? = null,
    val nationalId: String? = null,
    val nationalIdType: String? = null,
    val dateOfBirth: LocalDate? = null,
    val pdpaConsentGiven: Boolean = false,
    val pdpaConsentTimestamp: OffsetDateTime? = null,
    val isDiscontinued: Boolean = false,
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null
) : SyncEntity
