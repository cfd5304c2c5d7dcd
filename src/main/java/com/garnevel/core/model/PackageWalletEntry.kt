/*
 * Holds one wallet entry against a customer package balance, recording a session count and the
 * remaining count after it, with optional links to a ticket, line item, receipt, employee and
 * device, plus sync state from SyncEntity. The conflict fields track unbacked entries, and
 * needsDecision derives from isUnbacked and resolution.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * occurredAt is the only parameter without a default, so every construction must pass it;
 * otherwise ids fall back to EMPTY_UUID, kind to Redeemed, resolution to None and syncStatus to
 * Synced.
 */
data class PackageWalletEntry(
    val packageWalletEntryId: UUID = EMPTY_UUID,

    val customerPackageBalanceId: UUID = EMPTY_UUID,

    val customerId: UUID = EMPTY_UUID,

    val kind: PackageWalletEntryKind = PackageWalletEntryKind.Redeemed,

    val sessions: Int = 0,

    val remainingAfter: Int = 0,

    val ticketId: UUID? = null,

    val lineItemId: UUID? = null,

    val receiptNo: String? = null,

    val returnedReceiptId: UUID? = null,

    val employeeId: UUID? = null,

    val employeeName: String? = null,

    val deviceCode: String? = null,

    val by: String? = null,

    val reason: String? = null,

    val amount: BigDecimal = BigDecimal.ZERO,

    val occurredAt: OffsetDateTime,

    val appliedAt: OffsetDateTime? = null,

    val isUnbacked: Boolean = false,

    val resolution: PackageConflictResolution = PackageConflictResolution.None,

    val resolvedBy: String? = null,

    val resolvedAt: OffsetDateTime? = null,

    val resolutionTicketId: UUID? = null,

    override val syncStatus: SyncStatus = SyncStatus.Synced,

    override val lastSyncDirection: SyncDirection = SyncDirection.None,

    override val drainedTimestamp: OffsetDateTime? = null,

    override val lastSyncError: String? = null,
) : SyncEntity {
    // An unbacked entry still waits for a decision until a resolution is chosen.
    val needsDecision: Boolean get() = isUnbacked && resolution == PackageConflictResolution.None
}
