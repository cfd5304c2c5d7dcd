/*
 * Holds one record of stock moved from one till and device to another within a store, with its
 * items, who started and accepted the move and when, and the four sync fields that SyncEntity
 * requires.
 */
package com.garnevel.core.model

import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Only date has no default, so a new record starts Pending and PendingPush, with every required id
 * set to EMPTY_UUID.
 */
data class TillStockTransfer(
    val tillStockTransferId: UUID = EMPTY_UUID,
    val storeId: UUID = EMPTY_UUID,
    val fromTillId: UUID = EMPTY_UUID,
    val fromTillNo: String? = null,
    val toTillId: UUID = EMPTY_UUID,
    val toTillNo: String? = null,
    val fromDeviceId: UUID = EMPTY_UUID,
    val toDeviceId: UUID = EMPTY_UUID,
    val status: TillStockTransferStatus = TillStockTransferStatus.Pending,
    val items: List<TillStockTransferItem> = emptyList(),
    val initiatedById: UUID? = null,
    val initiatedByName: String? = null,
    val initiatedAt: OffsetDateTime? = null,
    val acceptedById: UUID? = null,
    val acceptedByName: String? = null,
    val acceptedAt: OffsetDateTime? = null,
    val note: String? = null,
    val date: LocalDate,
    override val syncStatus: SyncStatus = SyncStatus.PendingPush,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
) : SyncEntity
