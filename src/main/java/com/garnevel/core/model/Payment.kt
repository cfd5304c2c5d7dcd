/*
 * Holds one payment record as an immutable data class whose every field has a default (empty
 * UUIDs, epoch date and time, zero amounts, cash channel, completed status), so partial records
 * can be built and then changed with copy. Optional gateway, shopping voucher and trade-in fields
 * stay null when unused, and the SyncEntity fields carry sync state.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Models a single payment record.
 */
data class Payment(
    val paymentId: UUID = EMPTY_UUID,
    val paymentTypeId: UUID = EMPTY_UUID,
    val ticketId: UUID = EMPTY_UUID,
    val receiptId: UUID = EMPTY_UUID,
    val salesTillId: UUID = EMPTY_UUID,
    val name: String = "",
    val code: String = "",
    val date: LocalDate = EPOCH_DATE,
    val timestamp: OffsetDateTime = EPOCH_TIME,
    val amount: BigDecimal = BigDecimal.ZERO,
    val tendered: BigDecimal = BigDecimal.ZERO,
    val status: TicketStatus = TicketStatus.Completed,
    val tipAmount: BigDecimal = BigDecimal.ZERO,
    val paymentChannel: PaymentChannel = PaymentChannel.Cash,
    val gatewayStatus: String = "Pending",
    val gatewayProvider: String? = null,
    val gatewayTransactionId: String? = null,
    val shoppingVoucherId: UUID? = null,
    val shoppingVoucherCheckoutId: UUID? = null,
    val shoppingVoucherCode: String? = null,
    val shoppingVoucherFaceValue: BigDecimal = BigDecimal.ZERO,
    val shoppingVoucherUnusedValue: BigDecimal = BigDecimal.ZERO,
    val shoppingVoucherCashChange: BigDecimal = BigDecimal.ZERO,
    val tradeIn: TradeInTender? = null,
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null
) : SyncEntity {
    /**
     * Change is recomputed on each read, so copy, equals and hashCode ignore it; tendered 20.00
     * against amount 17.50 gives 2.50, and an underpayment gives a negative value.
     */
    val changes: BigDecimal get() = tendered.subtract(amount)

    /** Whether this payment has been revoked (voided). */
    val isRevoked: Boolean get() = status == TicketStatus.Void
}
