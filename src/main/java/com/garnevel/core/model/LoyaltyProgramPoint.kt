/*
 * Holds one loyalty-points entry for a customer: points in and out, the balance after, ticket and
 * reference details, plus the sync state that SyncEntity requires.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Every parameter has a default, so an instance can be built with no arguments; only ticketId,
 * drainedTimestamp and lastSyncError may be null.
 */
data class LoyaltyProgramPoint(
    val loyaltyProgramPointId: UUID = EMPTY_UUID,
    val loyaltyProgramId: UUID = EMPTY_UUID,
    val customerId: UUID = EMPTY_UUID,
    val programCode: String = "",
    val ticketNo: String = "",
    val ticketId: UUID? = null,
    val pointsIn: BigDecimal = BigDecimal.ZERO,
    val pointsOut: BigDecimal = BigDecimal.ZERO,
    val balanceAfter: BigDecimal = BigDecimal.ZERO,
    val referenceNo: String = "",
    val remarks: String = "",
    val date: LocalDate = LOYALTY_EPOCH_DATE,
    val timestamp: OffsetDateTime = LOYALTY_EPOCH_TIME,

    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null
) : SyncEntity
