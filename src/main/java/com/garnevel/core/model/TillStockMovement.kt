package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * A stock movement recorded against a sales till, synced as a [SyncEntity].
 */
data class TillStockMovement(
    val tillStockMovementId: UUID = EMPTY_UUID,
    val salesTillId: UUID = EMPTY_UUID,
    val storeId: UUID = EMPTY_UUID,
    val deviceId: UUID = EMPTY_UUID,
    val type: TillStockMovementType = TillStockMovementType.OpeningCount,
    val productId: UUID = EMPTY_UUID,
    val code: String? = null,
    val name: String? = null,
    val quantity: BigDecimal = BigDecimal.ZERO,
    val expectedQuantity: BigDecimal? = null,
    val varianceQuantity: BigDecimal? = null,
    val varianceReason: String? = null,
    val unitCost: BigDecimal? = null,
    val transferId: UUID? = null,
    val note: String? = null,
    val performedById: UUID? = null,
    val performedByName: String? = null,
    val timestamp: OffsetDateTime,
    val date: LocalDate,
    override val syncStatus: SyncStatus = SyncStatus.PendingPush,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
) : SyncEntity
