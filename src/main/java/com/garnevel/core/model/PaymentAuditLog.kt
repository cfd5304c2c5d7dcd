/*
 * Holds one payment's status change from fromStatus to toStatus, with its source, reference
 * number, optional supervisor and gateway response, plus the sync-tracking fields of SyncEntity.
 */
package com.garnevel.core.model

import java.time.OffsetDateTime
import java.util.UUID

/**
 * Sync state defaults to Synced with no direction.
 */
data class PaymentAuditLog(
    val paymentAuditLogId: UUID = EMPTY_UUID, val paymentId: UUID = EMPTY_UUID,
    val fromStatus: String = "", val toStatus: String = "", val source: String = "",
    val referenceNo: String = "", val supervisorId: UUID? = null, val supervisorName: String = "",
    val reason: String = "", val gatewayResponseJson: String? = null,
    val timestamp: OffsetDateTime = EPOCH_TIME,
    override val syncStatus: SyncStatus = SyncStatus.Synced, override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null, override val lastSyncError: String? = null) : SyncEntity
