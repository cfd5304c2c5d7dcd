/*
 * Describes one cancellation event as an immutable record: the ticket and line item affected,
 * product, quantity, price, reason, cashier with an optional supervisor and witness, and till,
 * device and store, plus the sync state that SyncEntity requires.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID

/**
 * Only the log, cashier and till ids are non-null and default to EMPTY_UUID; the timestamp
 * defaults to the 1970 UTC epoch, and with no sync arguments a record reports Synced with
 * direction None.
 */
data class CancellationLog(
    val cancellationLogId: UUID = EMPTY_UUID,
    val action: String = "",
    val ticketId: UUID? = null,
    val ticketNo: String? = null,
    val lineItemId: UUID? = null,
    val productName: String? = null,
    val productId: UUID? = null,
    val quantity: BigDecimal? = null,
    val unitPrice: BigDecimal? = null,
    val reason: String? = null,
    val reasonCode: String? = null,
    val cashierId: UUID = EMPTY_UUID,
    val cashierName: String? = null,
    val supervisorId: UUID? = null,
    val supervisorName: String? = null,
    val witnessId: UUID? = null,
    val witnessName: String? = null,
    val salesTillId: UUID = EMPTY_UUID,
    val deviceId: UUID? = null,
    val storeId: UUID? = null,
    val timestamp: OffsetDateTime = OffsetDateTime.of(1970, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC),
    val amount: BigDecimal? = null,
    val durationSeconds: Int? = null,

    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
) : SyncEntity
