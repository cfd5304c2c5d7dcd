package com.garnevel.core.model

import java.time.OffsetDateTime
import java.util.UUID

/** Dine-in session on a dining table. */
data class TableSession(
    val tableSessionId: UUID,
    val diningTableId: UUID = EMPTY_UUID,
    val status: TableSessionStatus = TableSessionStatus.Available,
    val ticketId: UUID? = null,
    val tableReservationId: UUID? = null,
    val waiterId: UUID? = null,
    val waiterName: String? = null,
    val patrons: Int? = null,
    val timestamp: OffsetDateTime,
    val callNo: String? = null,
    val notes: String? = null,
    val tableGroupId: UUID? = null,
    val isPrimaryTable: Boolean? = null,
    val guestTags: List<String> = emptyList(),
    val equipment: Map<String, Int> = emptyMap(),
    val buffetPackageId: UUID? = null,
    val timeLimitMinutes: Int? = null,
    val seatedAt: OffsetDateTime? = null,
    /** Guest count per pax group. */
    val guestCounts: Map<String, Int> = emptyMap(),
    val overtimeStartedAt: OffsetDateTime? = null,
    val overtimeBlocksCharged: Int = 0,
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
) : SyncEntity
