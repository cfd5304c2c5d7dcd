package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/** Calculated commission record for an employee. */
data class CommissionRecord(
    /** Unique identifier. */
    val commissionRecordId: UUID = EMPTY_UUID,
    /** Employee receiving the commission. */
    val employeeId: UUID = EMPTY_UUID,
    /** Sale/service this commission was calculated on. */
    val ticketId: UUID = EMPTY_UUID,
    /** Link to booking if commission came from appointment. */
    val serviceAppointmentId: UUID? = null,
    /** Product sold. */
    val productId: UUID = EMPTY_UUID,
    /** Amount the commission is based on. */
    val serviceAmount: BigDecimal = BigDecimal.ZERO,
    /** Commission percentage (e.g. 50.00). */
    val commissionPercent: BigDecimal = BigDecimal.ZERO,
    /** Calculated commission amount. */
    val commissionAmount: BigDecimal = BigDecimal.ZERO,
    /** Business date. */
    val date: LocalDate = EPOCH_DATE,
    /** Commission status. */
    val status: CommissionStatus = CommissionStatus.Pending,
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
    /** Line item that generated this commission. */
    val lineItemId: UUID? = null,
    /** What this record represents on a Commission-Slip; see [CommissionKind]. */
    val kind: CommissionKind = CommissionKind.Earning,
    /** This employee's part of a shared service; see [CommissionRole]. */
    val role: CommissionRole = CommissionRole.Provider,
    /** Human-readable label printed on the slip (e.g. service/product name). */
    val description: String? = null,
    /** Short id of the receipt this line came from. */
    val receiptNo: String? = null,
    /** Free-text note carried over from the source line item; may be null. */
    val note: String? = null,
    /** The record this one reverses, if any. */
    val reversesCommissionRecordId: UUID? = null,
    /** The returned receipt this record is tied to, if any. */
    val returnedReceiptId: UUID? = null,
) : SyncEntity
