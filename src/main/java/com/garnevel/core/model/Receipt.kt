package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Every constructor parameter has a default, so an instance can be built with no arguments. The
 * properties in the body are recomputed on each access and are not part of equals, hashCode or
 * copy.
 */
data class Receipt(
    val receiptId: UUID = EMPTY_UUID,
    val no: String = "",
    val cashierId: UUID = EMPTY_UUID,
    val cashier: String? = null,
    val ticketId: UUID = EMPTY_UUID,
    val ticketNo: String = "",
    /** Operation this ticket belongs to; related tickets share the same value. */
    val operationId: UUID? = null,
    /** ID of the source ticket when this receipt reflects one split leg. Null on non-split tickets. */
    val parentTicketId: UUID? = null,
    /** Strategy used by the split operation. Null on non-split tickets. */
    val splitMethod: SplitMethod? = null,
    /** Guest number this split leg represents. */
    val guestNo: Int? = null,
    /** Number of guests sharing the ticket. */
    val guestCount: Int? = null,
    /** Table session this ticket belongs to. */
    val tableSessionId: UUID? = null,
    /** The customer who referred this ticket. */
    val referrerId: UUID? = null,
    /** Snapshot of the referrer's name at sale time. */
    val referrerName: String? = null,
    /** The applied voucher, its code and its discount amount, snapshotted at sale time. */
    val voucherId: UUID = EMPTY_UUID,
    val voucherCode: String = "",
    val voucherDiscountAmount: BigDecimal = BigDecimal.ZERO,
    /** Promotion discounts applied on this receipt. */
    val promotionDiscounts: List<PromotionDiscountLine> = emptyList(),
    val tillId: UUID = EMPTY_UUID,
    val tillNo: String = "",
    val storeId: UUID = EMPTY_UUID,
    val deviceId: UUID = EMPTY_UUID,
    val customerName: String = "",
    val customerId: UUID = EMPTY_UUID,
    val customerTaxId: String? = null,
    val membershipTierAtSale: String = "",
    val loyaltyPointsEarned: BigDecimal = BigDecimal.ZERO,
    val loyaltyPointsRedeemed: BigDecimal = BigDecimal.ZERO,
    /** Loyalty balance snapshot at receipt-build time. */
    val loyaltyPointsBalanceAtSale: BigDecimal? = null,
    /** Seconds from the ticket's creation to this receipt's build moment. */
    val buildDurationSeconds: Int? = null,
    /** Link to the service appointment this receipt satisfies. */
    val serviceAppointmentId: UUID? = null,
    /** Tip captured before settlement. */
    val tipAmount: BigDecimal = BigDecimal.ZERO,
    val tipEmployeeId: UUID? = null,
    /** Prepaid service deposit applied to this receipt at settlement. */
    val serviceDepositApplied: BigDecimal = BigDecimal.ZERO,
    val status: ReceiptStatus = ReceiptStatus.New,
    val date: LocalDate = EPOCH_DATE,
    val timestamp: OffsetDateTime = EPOCH_TIME,
    /** Pharmacist who authorized the sale. */
    val authorizingPharmacistId: UUID? = null,
    val authorizingPharmacistName: String? = null,
    val authorizingPharmacistLicenseNo: String? = null,
    /** The vehicle serviced. */
    val vehicleId: UUID? = null,
    val vehiclePlateNo: String? = null,
    val odometerAtService: Int? = null,
    /** Work-order timestamps. */
    val droppedOffAt: OffsetDateTime? = null,
    val promisedAt: OffsetDateTime? = null,
    val pickedUpAt: OffsetDateTime? = null,
    val items: List<LineItem> = emptyList(),
    val payments: List<Payment> = emptyList(),
    val discount: BigDecimal? = null,
    val discountCode: String? = null,
    val manualDiscountReason: String? = null,
    val voidTimestamp: OffsetDateTime? = null,
    /** Per-ticket charge lines, kept separate from `items`. Empty when no charges were posted. */
    val additionalCharges: List<AdditionalCharge> = emptyList(),
    /** Final total including the cash-rounding delta in `roundingAdjustment`. */
    val totalAfterTax: BigDecimal = BigDecimal.ZERO,
    val tax: BigDecimal? = null,
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
    /** Cash-rounding delta. */
    val roundingAdjustment: BigDecimal = BigDecimal.ZERO,
) : SyncEntity {
    // Follows `status` only. `voidTimestamp` plays no part.
    val isVoid: Boolean get() = status == ReceiptStatus.Void

    // An empty `items` list sums to BigDecimal.ZERO.
    val totalBeforeDiscount: BigDecimal get() = items.sumOf { it.subTotalBeforeDiscount }
    // Adds receipt-level `tax` on top of the per-item tax. A null receipt-level tax counts as
    // zero.
    val totalTax: BigDecimal get() = items.sumOf { it.tax } + (tax ?: BigDecimal.ZERO)
    // Only item subtotals and `discount` feed this value. additionalCharges, tips, voucher and
    // promotion amounts are not subtracted or added here. A null discount counts as zero.
    val total: BigDecimal get() = totalBeforeDiscount - (discount ?: BigDecimal.ZERO)

    /** Exact pre-rounding amount. */
    val totalBeforeRounding: BigDecimal get() = totalAfterTax - roundingAdjustment
    // Derived by removing the rounding delta and then all tax from the stored total. For example,
    // totalAfterTax 10.00 with roundingAdjustment 0.02 gives totalBeforeRounding 9.98, and with
    // totalTax 0.91 this is 9.07.
    val totalExcludingTax: BigDecimal get() = totalBeforeRounding - totalTax
}
