package com.garnevel.core.model

import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/** Талон очереди. */
data class QueueTicket(
    val queueTicketId: UUID,
    val no: String = "",
    val customerName: String? = null,
    val status: QueueTicketStatus = QueueTicketStatus.Waiting,
    val ticketId: UUID? = null,
    val storeId: UUID = EMPTY_UUID,
    val date: LocalDate,
    val issuedAt: OffsetDateTime,
    val calledAt: OffsetDateTime? = null,
    val servedAt: OffsetDateTime? = null,
    val counterNo: Int? = null,
    val queuePrefix: String? = null,
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null
) : SyncEntity
