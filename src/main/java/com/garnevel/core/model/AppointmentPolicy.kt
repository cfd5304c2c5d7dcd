package com.garnevel.core.model

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Termin-Richtlinie: Reminder, Deposits und Storno-/No-Show-Gebühren.
 */
data class AppointmentPolicy(
    val appointmentPolicyId: UUID = EMPTY_UUID,
    val name: String = "",
    val reminderLeadHours: List<Int> = emptyList(),
    val reminderChannels: List<String> = emptyList(),
    val requireDeposit: Boolean = false,
    val depositAmount: BigDecimal? = null,
    val depositPercent: BigDecimal? = null,
    val cancellationDeadlineHours: Int? = null,
    val noShowFee: BigDecimal? = null,
    val isDefault: Boolean = false,
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
) : SyncEntity
