/*
 * Holds one insurance claim as an immutable value linking a ticket, a customer and an insurance
 * panel, plus the sync-tracking fields that SyncEntity requires.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Every property has a default, so a claim can be built field by field and changed through copy;
 * status is plain text that starts as Pending.
 */
data class InsuranceClaim(
    val insuranceClaimId: UUID = EMPTY_UUID,
    val ticketId: UUID = EMPTY_UUID,
    val insurancePanelId: UUID = EMPTY_UUID,
    val panelName: String = "",
    val customerId: UUID = EMPTY_UUID,
    val glReferenceNo: String? = null,
    val insuranceCardNo: String? = null,
    val claimAmount: BigDecimal = BigDecimal.ZERO,
    val copayAmount: BigDecimal = BigDecimal.ZERO,
    val status: String = "Pending",
    val claimDate: LocalDate? = null,
    val rejectionReason: String? = null,
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null
) : SyncEntity
