/*
 * Models one till session's cash accounting, carrying sync-tracking fields through SyncEntity and
 * deriving the drawer difference from the stored cash totals on each read.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Cash amounts default to zero and status to New, while both sales totals stay null until set;
 * only totalCashSales decides whether cashShortOver is null.
 */
data class SalesTill(
    val salesTillId: UUID,
    val storeId: UUID = EMPTY_UUID,
    val deviceId: UUID = EMPTY_UUID,
    val no: String = "",
    val cashierId: UUID = EMPTY_UUID,
    val cashier: String? = null,
    val status: SalesTillStatus = SalesTillStatus.New,
    val date: LocalDate,
    val opened: OffsetDateTime? = null,
    val closed: OffsetDateTime? = null,
    val totalSales: BigDecimal? = null,
    val totalCashSales: BigDecimal? = null,
    val startingCash: BigDecimal = BigDecimal.ZERO,
    val endingCash: BigDecimal = BigDecimal.ZERO,
    val totalDrops: BigDecimal = BigDecimal.ZERO,
    val totalTopUps: BigDecimal = BigDecimal.ZERO,
    val totalCashIn: BigDecimal = BigDecimal.ZERO,
    val totalCashOut: BigDecimal = BigDecimal.ZERO,
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
) : SyncEntity {
    /**
     * Signed cash difference of the drawer; null while [totalCashSales] is unknown.
     */
    val cashShortOver: BigDecimal? get() =
        totalCashSales?.let {
            // Cash that left or remains, minus cash that came in: ending 150 + drops 50 + cash out
            // 0 − starting 100 − cash sales 100 − top-ups 0 − cash in 0 = 0; a positive result
            // means more cash than expected.
            endingCash.add(totalDrops)
                .add(totalCashOut)
                .subtract(startingCash)
                .subtract(it)
                .subtract(totalTopUps)
                .subtract(totalCashIn)
        }
}
