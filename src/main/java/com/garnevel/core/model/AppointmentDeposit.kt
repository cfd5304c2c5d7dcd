/*
 * Holds one deposit movement on a service appointment, with payment, till and device references
 * and SyncEntity sync fields; signedAmount signs the amount by kind.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * occurredAt is the only constructor parameter without a default, so every instance must supply
 * it.
 */
data class AppointmentDeposit(
    val appointmentDepositId: UUID = EMPTY_UUID,
    val serviceAppointmentId: UUID = EMPTY_UUID,
    val customerId: UUID = EMPTY_UUID,
    val customerName: String? = null,
    val kind: AppointmentDepositKind = AppointmentDepositKind.Collected,
    val amount: BigDecimal = BigDecimal.ZERO,
    val method: String? = null,
    val reference: String? = null,
    val paymentId: UUID? = null,
    val ticketId: UUID? = null,
    val receiptNo: String? = null,
    val salesTillId: UUID? = null,
    val deviceCode: String? = null,
    val by: String? = null,
    val note: String? = null,
    val occurredAt: OffsetDateTime,
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
) : SyncEntity {
    /**
     * Only Collected stays positive; other kinds are negated, so 50 Refunded yields -50.
     */
    val signedAmount: BigDecimal
        get() = if (kind == AppointmentDepositKind.Collected) amount else amount.negate()
}
