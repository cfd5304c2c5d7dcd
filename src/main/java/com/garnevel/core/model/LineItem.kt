package com.garnevel.core.model

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * A line of a ticket.
 */
data class LineItem(
    val lineItemId: UUID = EMPTY_UUID,
    val ticketId: UUID = EMPTY_UUID,
    val receiptId: UUID = EMPTY_UUID,
    val salesTillId: UUID = EMPTY_UUID,

    val productId: UUID = EMPTY_UUID,
    val quantity: BigDecimal = BigDecimal.ZERO,
    val unitPrice: BigDecimal = BigDecimal.ZERO,
    val costPrice: BigDecimal = BigDecimal.ZERO,
    val description: String? = null,
    val code: String? = null,
    val productCategory: String? = null,

    val discount: BigDecimal = BigDecimal.ZERO,
    val tax: BigDecimal = BigDecimal.ZERO,
    val taxRate: BigDecimal = BigDecimal.ZERO,
    val taxScheme: TaxScheme? = null,
    val taxCategoryCode: String? = null,
    val taxId: UUID? = null,
    val priceIncludesTax: Boolean? = null,

    /** Share of the bill-level discount allocated to this line. 0 when none. */
    val billDiscountShare: BigDecimal = BigDecimal.ZERO,

    val status: TicketStatus = TicketStatus.Completed,
    val addOnItems: List<AddOnItem> = emptyList(),
    val varianceCodes: List<String> = emptyList(),

    val date: LocalDate = EPOCH_DATE,
    val timestamp: OffsetDateTime = EPOCH_TIME,
    val guestNo: Int? = null,
    val portionMultiplier: BigDecimal = BigDecimal.ONE,
    val portionLabel: String? = null,

    val kitchenType: String? = null,
    val isTakeaway: Boolean = false,

    val accountingClass: ProductAccountingClass? = null,
    val passThroughKind: PassThroughKind? = null,
    val isSentToKitchen: Boolean? = null,
    val kitchenOrderId: UUID? = null,
    val notes: String? = null,

    val serviceProviderId: UUID? = null,
    val serviceProviderName: String? = null,
    val assistantId: UUID? = null,
    val assistantName: String? = null,

    /** Service-package redemption linkage. */
    val servicePackageBalanceId: UUID? = null,
    val servicePackageId: UUID? = null,
    val servicePackageOriginalUnitPrice: BigDecimal? = null,
    val servicePackageOriginalDiscount: BigDecimal? = null,
    val servicePackageOperationId: UUID? = null,
    val servicePackageExpectedUsedSessions: Int? = null,

    val inventoryLotId: UUID? = null,
    val batchNo: String? = null,
    val batchExpiryDate: LocalDate? = null,
    val serialNo: String? = null,
    val drugCategory: DrugCategory? = null,

    val isMarketPrice: Boolean = false,
    val uomType: UomType = UomType.None,
    val weightUom: WeightUom? = null,
    val taxableAmount: BigDecimal? = null,
    val jewellery: JewelleryLineDetail? = null,

    val bundleLineItemId: UUID? = null,
    val bundleSlotName: String? = null,
    val priceAdjustment: BigDecimal = BigDecimal.ZERO,
    val isBundleParent: Boolean = false,

    /** Gift attribution; null when the line is not a gift. */
    val giftType: GiftType? = null,
    val giftCollectionStatus: GiftCollectionStatus? = null,
    val giftSourcePromotionId: UUID? = null,
    val giftSourceProductId: UUID? = null,
    val giftReason: String? = null,
    val giftCollectedAt: OffsetDateTime? = null,
    val giftCollectedByEmployeeId: UUID? = null,

    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
) : SyncEntity {

    /** True when the line has been voided. */
    val isRevoked: Boolean get() = status == TicketStatus.Void

    /** True when this line is a gift. */
    val isGift: Boolean get() = giftType != null

    /** True when this line belongs to a bundle (child of the parent line). */
    val isBundleComponent: Boolean get() = bundleLineItemId != null

    /** Simple gross: unitPrice - costPrice, zero when there is no cost. */
    val gross: BigDecimal
        get() = if (costPrice.signum() == 0) BigDecimal.ZERO else unitPrice - costPrice

    /** Portion multiplier, or one when it is not positive. */
    private val effectivePortion: BigDecimal
        get() = if (portionMultiplier > BigDecimal.ZERO) portionMultiplier else BigDecimal.ONE

    /**
     * Effective unit price including the average add-on charge.
     * `round2(unitPrice × portionMultiplier + avg add-on charge)` where the add-on part is the
     * sum of add-on sub-totals (pre discount/tax) divided by quantity, or zero when the line
     * qty is not positive or there are no add-ons.
     */
    val effectiveUnitPrice: BigDecimal
        get() {
            // effectivePortion treats a zero or negative multiplier as one, so the base unit price
            // never collapses to zero or flips sign.
            val baseUnit = unitPrice * effectivePortion
            // A non-positive quantity skips the average, so a zero quantity never divides and a
            // negative one adds no add-on share.
            val addOnAvg: BigDecimal = if (quantity > BigDecimal.ZERO && addOnItems.isNotEmpty()) {
                val sum = addOnItems.fold(BigDecimal.ZERO) { acc, a -> acc + a.subTotalBeforeDiscount }
                // DECIMAL128 keeps non-terminating quotients from throwing ArithmeticException.
                // For example, add-ons summing to 10.00 over quantity 3 give 3.333…, which is only
                // rounded below.
                sum.divide(quantity, MathContext.DECIMAL128)
            } else BigDecimal.ZERO
            // Rounding happens once, after the sum, so the average is not rounded twice. For
            // example, 5.00 × 1.5 + 3.333… = 10.833… becomes 10.83.
            return (baseUnit + addOnAvg).setScale(2, RoundingMode.HALF_UP)
        }

    /** Parent line gross amount = unitPrice × quantity × portion + sum of add-on sub-totals (pre discount/tax). */
    val subTotalBeforeDiscount: BigDecimal
        get() {
            // No rounding is applied, so scales add up. For example, 2.50 × 3 × 1.5 = 11.250 has
            // scale 3.
            var sum = unitPrice * quantity * effectivePortion
            addOnItems.forEach { sum += it.subTotalBeforeDiscount }
            return sum
        }

    /** Tax added on top of the price; zero when the price is tax-inclusive. */
    private val taxOnTop: BigDecimal get() = if (priceIncludesTax == true) BigDecimal.ZERO else tax

    /** Net of line and add-on discounts, excluding price-included tax. */
    val subTotal: BigDecimal
        get() {
            // Price-included tax is taken out to leave the net. Tax added on top is not included
            // here.
            val netLine = subTotalBeforeDiscount - discount -
                (if (priceIncludesTax == true) tax else BigDecimal.ZERO)
            var sum = BigDecimal.ZERO
            // A null add-on discount counts as zero.
            addOnItems.forEach { sum += (it.discount ?: BigDecimal.ZERO) }
            return netLine - sum
        }

    /** Gross less line, add-on and bill discounts; clamped at zero when the gross is positive. */
    val discountedAmount: BigDecimal
        get() {
            val gross = subTotalBeforeDiscount
            val base = gross - discount
            var addOnNet = BigDecimal.ZERO
            addOnItems.forEach { addOnNet += (it.discount ?: BigDecimal.ZERO) }
            // The bill share is taken after line and add-on discounts. Unlike subTotal, included
            // tax stays in.
            val da = base - addOnNet - billDiscountShare
            // The zero clamp applies only to a positive gross. A zero or negative gross keeps its
            // sign, so negative lines are not flattened to zero.
            return if (gross > BigDecimal.ZERO) da.max(BigDecimal.ZERO) else da
        }

    /**
     * Tax base actually used by line tax calculation. Uses [taxableAmount] when present, but
     * still lets this line carry its allocated bill-level discount share.
     */
    val taxBase: BigDecimal
        get() {
            val zero = BigDecimal.ZERO
            // With taxableAmount set, the bill share comes off that amount and the result is
            // always clamped at zero, whatever the sign. For example, 20 with a share of 25 gives
            // 0.
            return taxableAmount?.let { (it - billDiscountShare).max(zero) } ?: discountedAmount
        }

    /** Line net before tax: post-discount gross, minus price-included tax. */
    val taxExclusiveBase: BigDecimal
        get() = if (taxableAmount != null) taxBase else
            discountedAmount - (if (priceIncludesTax == true) tax else BigDecimal.ZERO)

    /** Amount after tax, add-on tax, discounts, and allocated bill discount share. */
    val finalAmountAfterTax: BigDecimal
        get() = subTotalAfterTax - billDiscountShare

    /** Line total after tax, add-on tax, and discounts, before any bill-level share allocation. */
    val subTotalAfterTax: BigDecimal
        get() {
            // taxOnTop is zero for tax-inclusive prices, so the included tax is not counted twice.
            var sum = taxOnTop + subTotalBeforeDiscount - discount
            // A null add-on tax or discount counts as zero.
            addOnItems.forEach { sum += (it.tax ?: BigDecimal.ZERO) - (it.discount ?: BigDecimal.ZERO) }
            return sum
        }

    /** Parent-only line total after tax/discount, excluding add-ons. */
    val parentSubTotalAfterTax: BigDecimal
        get() = taxOnTop + unitPrice * quantity * effectivePortion - discount
}
