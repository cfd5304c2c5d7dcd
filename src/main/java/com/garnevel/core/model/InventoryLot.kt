package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Per-batch / per-lot inventory row for batch-tracked products.
 */
data class InventoryLot(
    val inventoryLotId: UUID     = EMPTY_UUID,
    val productId:       UUID    = EMPTY_UUID,
    val storeId:         UUID?   = null,
    val lotNo:           String  = "",
    val expiryDate:      LocalDate? = null,
    val producedOn:      LocalDate? = null,
    val quantity:        BigDecimal = BigDecimal.ZERO,
    val costPrice:       BigDecimal? = null,
    val batchStatus:     BatchStatus = BatchStatus.Active,
    val supplierBatchNo: String? = null,
    val note:            String? = null,
    override val syncStatus:     SyncStatus     = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp:  OffsetDateTime? = null,
    override val lastSyncError:     String? = null,
) : SyncEntity
