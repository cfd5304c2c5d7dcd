/*
 * Models one cash movement against a sales till, with its amount given either flat or by
 * denomination, free-text details, attachments, who performed it, and the sync state that
 * SyncEntity requires. Reading amount, not directAmount, gives the effective figure.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/** Drop/TopUp/CashIn/CashOut. `amount` is dual-mode:
 *  with denominations it sums `.total`; otherwise uses `directAmount`. */
data class CashMovement(
    val cashMovementId: UUID = EMPTY_UUID,
    val salesTillId: UUID = EMPTY_UUID,
    val type: CashMovementType = CashMovementType.Drop,
    /** Used when no denominations are supplied. */
    val directAmount: BigDecimal = BigDecimal.ZERO,
    val denominations: List<CashDenomination> = emptyList(),
    val category: String? = null,
    val title: String? = null,
    val note: String? = null,
    val referenceNo: String? = null,
    val imageStoreId: String? = null,
    val attachments: List<CashMovementAttachment> = emptyList(),
    val timestamp: OffsetDateTime,
    val date: LocalDate,
    val performedById: UUID? = null,
    val performedByName: String? = null,
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
) : SyncEntity {
    /**
     * Any non-empty denomination list overrides directAmount entirely: denomination totals of 30
     * and 20 give 50, even if directAmount holds 80.
     */
    val amount: BigDecimal
        get() = if (denominations.isNotEmpty()) denominations.sumOf { it.total } else directAmount
}
