/*
 * Models one booked service as an immutable data class that also carries the sync-state fields it
 * must override from SyncEntity. Only startTime and endTime have no defaults, so every caller must
 * supply them.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Nothing here derives duration from startTime and endTime, so duration keeps its default of 0
 * unless it is set. Equality compares every field, including the sync fields.
 */
data class ServiceAppointment(
    val serviceAppointmentId: UUID = EMPTY_UUID,
    val customerId: UUID = EMPTY_UUID,
    val employeeId: UUID = EMPTY_UUID,
    val productId: UUID = EMPTY_UUID,
    val serviceDefinitionId: UUID = EMPTY_UUID,
    val ticketId: UUID? = null,
    val startTime: OffsetDateTime,
    val endTime: OffsetDateTime,
    val duration: Int = 0,
    val status: AppointmentStatus = AppointmentStatus.Booked,
    val customerName: String? = null,
    val customerPhone: String? = null,
    val notes: String? = null,
    val cancellationReason: String? = null,
    val source: AppointmentSource = AppointmentSource.WalkIn,
    val depositAmount: BigDecimal? = null,
    val depositPaid: Boolean = false,

    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
    val rebookedFromAppointmentId: UUID? = null,
    val movedFromStartTime: OffsetDateTime? = null,
    val changedAt: String? = null
) : SyncEntity
