/*
 * Records a return against an earlier receipt: both tills and cashiers, returned line items,
 * refund payments and the sync fields required by SyncEntity. One computed total combines the
 * items with a rounding adjustment.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Every field has a default, so an instance can be built with no arguments, with non-null ids set
 * to EMPTY_UUID.
 */
data class ReturnedReceipt(
    val returnedReceiptId: UUID = EMPTY_UUID,
    val receiptId: UUID = EMPTY_UUID,
    val receiptNo: String? = null,
    val ticketId: UUID = EMPTY_UUID,
    val ticketNo: String? = null,
    val no: String? = null,
    val date: LocalDate = EPOCH_DATE,
    val timestamp: OffsetDateTime = EPOCH_TIME,
    val returnedItems: List<ReturnedLineItem> = emptyList(),
    val refundPayments: List<Payment> = emptyList(),
    val originalTillNo: String? = null,
    val originalTillId: UUID = EMPTY_UUID,
    val returnedTillId: UUID = EMPTY_UUID,
    val returnedTillNo: String? = null,
    val customerId: UUID = EMPTY_UUID,
    val originalCashier: String? = null,
    val returnedCashier: String? = null,
    val originalCashierId: UUID = EMPTY_UUID,
    val returnedCashierId: UUID = EMPTY_UUID,
    val reason: String? = null,
    val comment: String? = null,
    val supervisorId: UUID? = null,
    val supervisorName: String? = null,
    val exchangeTicketId: UUID? = null,
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
    val roundingAdjustment: BigDecimal = BigDecimal.ZERO,
) : SyncEntity {
    /**
     * Recomputed on each access: items of 10.00 and 5.50 with an adjustment of -0.05 give 15.45,
     * and an empty item list gives just the adjustment.
     */
    val returnedItemsAmount: BigDecimal
        get() {
            var total = BigDecimal.ZERO
            for (item in returnedItems) total = total.add(item.returnedSubTotalAfterTax)
            // The adjustment is added once after the loop, not per item.
            return total.add(roundingAdjustment)
        }
}
