package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Totals are computed from items and charges when items exist, else read from the stored frozen
 * values.
 */
data class Ticket(
    val ticketId: UUID,
    val no: String = "",
    val callNo: String? = null,
    val tillId: UUID = EMPTY_UUID,
    val tillNo: String = "",
    val cashierId: UUID = EMPTY_UUID,
    val cashier: String? = null,
    val status: TicketStatus = TicketStatus.New,
    val reference: String? = null,
    val tableSessionId: UUID? = null,
    val parentTicketId: UUID? = null,
    val splitMethod: SplitMethod? = null,
    val guestNo: Int? = null,
    val guestCount: Int? = null,
    val customerName: String = "",
    val customerId: UUID = EMPTY_UUID,
    val customerTaxId: String? = null,
    val date: LocalDate,
    val timestamp: OffsetDateTime,
    val channel: OrderChannel? = null,
    val delivery: DeliveryOptions? = null,
    val deliverySurcharge: BigDecimal? = null,
    val deliverySurchargeName: String? = null,
    val tax: BigDecimal? = null,
    val discount: BigDecimal? = null,
    val manualDiscountAmount: BigDecimal = BigDecimal.ZERO,
    val manualDiscountReason: String = "",
    val manualDiscountApprovedBy: String = "",
    val couponId: UUID = EMPTY_UUID,
    val loyaltyPointsEarned: BigDecimal = BigDecimal.ZERO,
    val loyaltyPointsRedeemed: BigDecimal = BigDecimal.ZERO,
    val loyaltyRedemptionAmount: BigDecimal = BigDecimal.ZERO,
    /** Snapshot of the customer's membership tier at the time of sale. */
    val membershipTierAtSale: String = "",
    val voucherId: UUID = EMPTY_UUID,
    val voucherCode: String = "",
    val voucherDiscountAmount: BigDecimal = BigDecimal.ZERO,

    /** Promotion discount lines applied to this ticket. See [PromotionDiscountLine]. */
    val promotionDiscounts: List<PromotionDiscountLine> = emptyList(),

    /** The customer who referred this one. */
    val referrerId: UUID? = null,
    val referrerName: String? = null,

    /** The service appointment this ticket was rung out from. */
    val serviceAppointmentId: UUID? = null,

    /** Tip; not part of [total]. */
    val tipAmount: BigDecimal = BigDecimal.ZERO,
    val tipEmployeeId: UUID? = null,

    /** Service deposit applied against this bill. */
    val serviceDepositApplied: BigDecimal = BigDecimal.ZERO,

    /** Service coupon code applied at checkout (null = none). */
    val serviceCouponCode: String? = null,
    /** The discount amount a service coupon removed from the ticket (0 = none). */
    val serviceCouponDiscount: BigDecimal = BigDecimal.ZERO,

    /** Commission rules frozen on the ticket. See [CommissionRule]. */
    val serviceCommissionRules: List<CommissionRule> = emptyList(),

    /** Snapshot of the bill's service promotions. See [ServicePromotionSnapshot]. */
    val servicePromotionSnapshots: List<ServicePromotionSnapshot> = emptyList(),
    val items: List<LineItem> = emptyList(),
    val payments: List<Payment> = emptyList(),
    val additionalCharges: List<AdditionalCharge> = emptyList(),
    // Pharmacist co-signature snapshot. Null = no pharmacist on this sale.
    val authorizingPharmacistId: UUID? = null,
    val authorizingPharmacistName: String? = null,
    val authorizingPharmacistLicenseNo: String? = null,
    // Workshop job: vehicle and job lifecycle. See [JobStatus].
    val vehicleId: UUID? = null,
    val vehiclePlateNo: String? = null,
    val odometerAtService: Int? = null,
    val jobStatus: JobStatus? = null,
    val droppedOffAt: OffsetDateTime? = null,
    val promisedAt: OffsetDateTime? = null,
    val pickedUpAt: OffsetDateTime? = null,
    // Frozen twins of the computed totals, used when items/additionalCharges are empty.
    val itemsSubtotalFrozen: BigDecimal = BigDecimal.ZERO,
    val itemsTaxFrozen: BigDecimal = BigDecimal.ZERO,
    val totalAdditionalChargesFrozen: BigDecimal = BigDecimal.ZERO,
    val totalFrozen: BigDecimal = BigDecimal.ZERO,
    val totalAfterTaxFrozen: BigDecimal = BigDecimal.ZERO,
    val totalExcludingTaxFrozen: BigDecimal = BigDecimal.ZERO,
    val shoppingVoucherOperationId: UUID? = null,
    val shoppingVoucherReceiptId: UUID? = null,
    val operationId: UUID? = null,
    // ── SyncEntity tail ──
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
    // Rounding adjustment applied to the total.
    val roundingAdjustment: BigDecimal = BigDecimal.ZERO,
) : SyncEntity {

    // A null or blank reference falls back to the ticket number.
    val displayName: String
        get() = if (!reference.isNullOrBlank()) reference else no

    val isVoid: Boolean get() = status == TicketStatus.Void

    // Each aggregate uses the live items/additionalCharges when present, else falls back to its frozen twin.
    val itemsSubtotal: BigDecimal
        get() = if (items.isNotEmpty())
            // Bundle components add their price adjustment times quantity on top of the
            // pre-discount subtotal; other items add nothing here.
            items.sumOf { it.subTotalBeforeDiscount } + items.sumOf { if (it.isBundleComponent) it.priceAdjustment * it.quantity else BigDecimal.ZERO }
        else itemsSubtotalFrozen

    // The ticket-level tax is added only while items are present; otherwise the frozen figure
    // alone is used.
    val itemsTax: BigDecimal
        get() = if (items.isNotEmpty()) items.sumOf { it.tax } + (tax ?: BigDecimal.ZERO)
        else itemsTaxFrozen

    // Each charge counts its amount plus its own tax.
    val totalAdditionalCharges: BigDecimal
        get() = if (additionalCharges.isNotEmpty()) additionalCharges.sumOf { it.amount + it.tax }
        else totalAdditionalChargesFrozen

    // With no items this returns totalFrozen even if additionalCharges is not empty.
    val total: BigDecimal
        get() = if (items.isNotEmpty())
            // Subtracts the tax of items whose price already includes tax, so adding itemsTax
            // later does not count that tax twice. Tax on additional charges stays in this figure.
            totalAdditionalCharges + itemsSubtotal - (discount ?: BigDecimal.ZERO) - items.sumOf { it.discount } -
                items.sumOf { if (it.priceIncludesTax == true) it.tax else BigDecimal.ZERO }
        else totalFrozen

    // With no items, rounding is taken back out of the frozen after-tax total, e.g. 100.05 frozen
    // with a 0.05 adjustment gives 100.00.
    val totalBeforeRounding: BigDecimal
        get() = if (items.isNotEmpty()) total + itemsTax
        else totalAfterTaxFrozen - roundingAdjustment

    // With items, rounding is applied last, after tax. With none, the frozen after-tax total is
    // returned as stored.
    val totalAfterTax: BigDecimal
        get() = if (items.isNotEmpty()) totalBeforeRounding + roundingAdjustment
        else totalAfterTaxFrozen

    // With items this equals total, because itemsTax is added and then removed; rounding is never
    // included.
    val totalExcludingTax: BigDecimal
        get() = if (items.isNotEmpty()) totalBeforeRounding - itemsTax
        else totalExcludingTaxFrozen
}
