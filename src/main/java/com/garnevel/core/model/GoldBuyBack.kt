package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * A counter buy-back of customer gold. It is settled either as a cash payout
 * ([GoldBuyBackPaymentMethod.Cash]) or as a trade-in offset
 * ([GoldBuyBackPaymentMethod.TradeInOffset]) linked to a pawn ticket through [offsetTicketId].
 */
data class GoldBuyBack(
    val goldBuyBackId: UUID,
    val no: String = "",
    val date: LocalDate,
    val timestamp: OffsetDateTime,
    val storeId: UUID = EMPTY_UUID,
    val salesTillId: UUID = EMPTY_UUID,
    val tillNo: String? = null,
    val cashierId: UUID? = null,
    val cashier: String? = null,
    val deviceId: UUID? = null,
    val customerId: UUID? = null,
    val customerName: String? = null,
    val customerPhone: String? = null,
    val icNumber: String? = null,
    val passportNumber: String? = null,
    val nationalId: String? = null,
    val idImageStoreId: String? = null,
    val items: List<GoldBuyBackItem> = emptyList(),
    val totalAmount: BigDecimal = BigDecimal.ZERO,
    val paymentMethod: GoldBuyBackPaymentMethod = GoldBuyBackPaymentMethod.Cash,
    val cashMovementId: UUID? = null,
    val offsetTicketId: UUID? = null,
    val offsetTicketNo: String? = null,
    val status: GoldBuyBackStatus = GoldBuyBackStatus.Completed,
    val voidReason: String? = null,
    val voidedBy: String? = null,
    val voidedAt: OffsetDateTime? = null,
    val notes: String? = null,
    val sellerIdType: String? = null,
    val sellerIdNumber: String? = null,
    val sellerIdCountry: String? = null,
    val tradeIn: TradeInTender? = null,
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
) : SyncEntity {

    // Sum of every line's net weight, recomputed on each read, so it always matches the current
    // items and is zero when there are no lines. Voided intakes still report their full weight,
    // since status is not checked here. BigDecimal addition keeps the widest scale among the
    // lines, so 1.250 g and 3.5 g give 4.750 g with no rounding.
    val totalNetWeightGrams: BigDecimal
        get() = items.fold(BigDecimal.ZERO) { acc, i -> acc + i.netWeightGrams }

    /** Sum recomputed from the lines, ignoring the stored [totalAmount] header. */
    val computedTotal: BigDecimal
        get() = items.fold(BigDecimal.ZERO) { acc, i -> acc + i.amount }

    /** True when this intake was paid out in cash and not offset against a ticket. */
    val isCashPayout: Boolean
        get() = offsetTicketId == null && paymentMethod == GoldBuyBackPaymentMethod.Cash

    /** True once the intake has been voided. */
    val isRevoked: Boolean
        get() = status == GoldBuyBackStatus.Void

    /** True while a trade-in offset intake is not yet linked to a ticket and has not been voided. */
    val isOpenTradeIn: Boolean
        get() = paymentMethod == GoldBuyBackPaymentMethod.TradeInOffset && offsetTicketId == null && !isRevoked
}
