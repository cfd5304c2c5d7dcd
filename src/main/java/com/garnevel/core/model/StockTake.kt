/*
 * Holds one product's stock-count record, with optional store, location, batch and serial detail
 * and the sync fields SyncEntity requires, as an immutable value compared by all its properties.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Only stockTakeId, productId, closingDate and timestamp must be given; a new record otherwise
 * starts Open and Synced with direction None, and unit, varianceUnit and costPrice at zero.
 * varianceUnit is stored as passed, not derived here from expectedUnit and countedUnit, so a copy
 * that changes counts must set it too.
 */
data class StockTake(
    val stockTakeId: UUID,

    val productId: UUID,

    val storeId: UUID? = null,

    val productCode: String = "",

    val name: String = "",

    val productCategory: String? = null,

    val location: String? = null,

    val unit: BigDecimal = BigDecimal.ZERO,

    val expectedUnit: BigDecimal? = null,

    val countedUnit: BigDecimal? = null,

    val varianceUnit: BigDecimal = BigDecimal.ZERO,

    val costPrice: BigDecimal = BigDecimal.ZERO,

    val status: StockTakeStatus = StockTakeStatus.Open,

    val inventoryAdjustmentId: UUID? = null,

    val closingDate: LocalDate,

    val timestamp: OffsetDateTime,

    val takenBy: String? = null,

    val submittedAt: OffsetDateTime? = null,

    val submittedBy: String? = null,

    val batchNo: String? = null,

    val serialNo: String? = null,

    val note: String? = null,

    val countedAt: OffsetDateTime? = null,

    val physicalCount: BigDecimal? = null,

    val movedInSinceClose: BigDecimal? = null,

    val movedOutSinceClose: BigDecimal? = null,

    val takenByEmployeeId: UUID? = null,

    val isCountContribution: Boolean = false,

    val replacesExistingCounts: Boolean = false,

    val replacesCountsFrom: LocalDate? = null,

    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null
) : SyncEntity
