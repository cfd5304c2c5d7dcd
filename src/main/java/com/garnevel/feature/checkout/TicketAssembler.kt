package com.garnevel.feature.checkout

import com.garnevel.core.model.DeliveryOptions
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.Product
import com.garnevel.core.model.ProductAccountingClassifier
import com.garnevel.core.model.PromotionDiscountLine
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.Ticket
import com.garnevel.core.model.TicketStatus
import com.garnevel.core.model.UomType
import com.garnevel.core.model.WeightUom
import com.garnevel.feature.tax.FinalPriceTax
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Assembles a [Ticket] from the resolved cart lines. Each line's price and tax
 * ([CartLineInput.unitPrice], [CartLineInput.tax]/[CartLineInput.taxRate]) are
 * taken as given; this stage only totals them and builds the ticket.
 */
object TicketAssembler {

    fun assemble(
        till: SalesTill,
        lines: List<CartLineInput>,
        existingNumbers: List<String>,
        now: OffsetDateTime,
        newId: () -> UUID,
        ticketId: UUID? = null,
        customerId: UUID = EMPTY_UUID,
        customerName: String = "",
        /** Bill-level discount, clamped to the lines' net total. */
        discount: BigDecimal = BigDecimal.ZERO,
        /** Bill-level manual discount portion. */
        manualDiscountAmount: BigDecimal = BigDecimal.ZERO,
        manualDiscountReason: String = "",
        manualDiscountApprovedBy: String = "",
        /** Resolved loyalty coupon, when one was applied. */
        couponId: UUID = EMPTY_UUID,
        /** Loyalty accrual / redemption splits (see Ticket fields). */
        loyaltyPointsEarned: BigDecimal = BigDecimal.ZERO,
        loyaltyPointsRedeemed: BigDecimal = BigDecimal.ZERO,
        loyaltyRedemptionAmount: BigDecimal = BigDecimal.ZERO,
        /** Source ticket, if any. */
        sourceTicketId: UUID? = null,
        /** Delivery options, if any. */
        options: DeliveryOptions? = null,
        /** Optional order reference/notes. */
        reference: String? = null,
        /** Promotion discounts applied; only positive amounts are kept. */
        promotionDiscounts: List<PromotionDiscountLine> = emptyList(),
        /** Product catalog used to snapshot each line's accounting class; lines
         *  whose product is missing get none. */
        catalog: Map<UUID, Product> = emptyMap(),
    ): Ticket {
        val ticketNumber = TicketNumberGenerator.createScopedNumber(till, existingNumbers)
        val existingIdentities = lines.mapNotNull { it.existingLineItemId }
        // Lines that already have an identity keep it, so those identities must be non-empty and
        // unique; otherwise this throws IllegalArgumentException before any line is built.
        require(existingIdentities.none { it == EMPTY_UUID } && existingIdentities.distinct().size == existingIdentities.size) {
            "Existing cart line identities must be non-empty and unique"
        }

        // newId is called once for each line without an existing identity, then once more for the
        // ticket when ticketId is null.
        val items: List<LineItem> = lines.map { p ->
            val product = catalog[p.productId]
            // A product missing from the catalog leaves accountingClass and passThroughKind null.
            val accounting = product?.let { ProductAccountingClassifier.resolve(it) }
            // isSentToKitchen is stored as null rather than false; a jewellery payload alone marks
            // the line as weighed in grams.
            LineItem(
                lineItemId = p.existingLineItemId ?: newId(),
                salesTillId = till.salesTillId,
                productId = p.productId,
                quantity = p.quantity,
                costPrice = p.costPrice,
                code = p.code,
                description = p.description,
                productCategory = p.productCategory,
                discount = p.discount,
                tax = p.tax,
                taxRate = p.taxRate,
                taxScheme = p.taxScheme,
                taxCategoryCode = p.taxCategoryCode,
                unitPrice = p.unitPrice,
                priceIncludesTax = p.priceIncludesTax,
                billDiscountShare = p.billDiscountShare,
                status = TicketStatus.New,
                addOnItems = p.addOnItems,
                varianceCodes = p.varianceCodes,
                date = till.date,
                timestamp = now,
                guestNo = p.guestNo,
                portionMultiplier = p.portionMultiplier,
                portionLabel = p.portionLabel,
                accountingClass = accounting?.accountingClass,
                passThroughKind = accounting?.passThroughKind,
                isSentToKitchen = p.sentToKitchen.takeIf { it },
                kitchenOrderId = p.kitchenOrderId,
                // Batch / lot / serial tracking.
                batchNo = p.batchNo,
                batchExpiryDate = p.batchExpiryDate,
                serialNo = p.serialNo,
                inventoryLotId = p.inventoryLotId,
                drugCategory = p.drugCategory,
                // Effective tax base for the line.
                taxableAmount = p.taxableAmount,
                // Jewellery lines are weighed in grams.
                jewellery = p.jewellery,
                uomType = if (p.jewellery != null) UomType.Weight else UomType.None,
                weightUom = if (p.jewellery != null) WeightUom.Gram else null,
                notes = p.notes,
                kitchenType = p.kitchenType,
                isTakeaway = p.isTakeaway,
                // Bundle parent and slot records.
                bundleLineItemId = p.bundleLineItemId,
                bundleSlotName = p.bundleSlotName,
                serviceProviderId = p.serviceProviderId,
                serviceProviderName = p.serviceProviderName,
                isBundleParent = p.isBundleParent,
                giftType = p.giftType,
                giftCollectionStatus = p.giftCollectionStatus,
                giftSourcePromotionId = p.giftSourcePromotionId,
                giftSourceProductId = p.giftSourceProductId,
                giftReason = p.giftReason,
            )
        }

        // Net total after line discounts, e.g. lines of 10 less 1 and 5 less 0 give 14, so a bill
        // discount of 20 is cut to 14. The upper bound is floored at zero so coerceIn always gets
        // a valid range; a negative total yields no discount (null).
        val gross = items.fold(BigDecimal.ZERO) { acc, l -> acc + (l.subTotalBeforeDiscount - l.discount) }
        // Clamp the bill discount to [0, net total]; a non-positive result means no discount.
        val appliedDiscount = discount.coerceIn(BigDecimal.ZERO, gross.max(BigDecimal.ZERO))
            .takeIf { it.signum() > 0 }

        // Reconcile per-line bill-discount shares with the ticket discount.
        var finalItems = reconcileShares(items, appliedDiscount ?: BigDecimal.ZERO)

        // Negative manual-discount and loyalty amounts are floored at zero, and promotion lines
        // with a zero or negative amount are dropped.
        // The lines belong to the ticket (the till's takings read them back by it).
        val id = ticketId ?: newId()
        return Ticket(
            ticketId = id,
            tillId = till.salesTillId,
            no = ticketNumber,
            reference = reference,
            tillNo = till.no,
            cashierId = till.cashierId,
            cashier = till.cashier,
            status = TicketStatus.New,
            customerId = customerId,
            customerName = customerName,
            items = finalItems.map { it.copy(ticketId = id) },
            date = till.date,
            timestamp = now,
            discount = appliedDiscount,
            manualDiscountAmount = manualDiscountAmount.max(BigDecimal.ZERO),
            manualDiscountReason = manualDiscountReason,
            manualDiscountApprovedBy = manualDiscountApprovedBy,
            couponId = couponId,
            loyaltyPointsEarned = loyaltyPointsEarned.max(BigDecimal.ZERO),
            loyaltyPointsRedeemed = loyaltyPointsRedeemed.max(BigDecimal.ZERO),
            loyaltyRedemptionAmount = loyaltyRedemptionAmount.max(BigDecimal.ZERO),
            parentTicketId = sourceTicketId,
            delivery = options,
            promotionDiscounts = promotionDiscounts.filter { it.amount.signum() > 0 },
        )
    }

    /**
     * Re-applies [ticketDiscount] through [FinalPriceTax] when some line is
     * price-inclusive or carries a bill-discount share and the shares don't add
     * up to [ticketDiscount]; otherwise returns [items] unchanged.
     */
    private fun reconcileShares(items: List<LineItem>, ticketDiscount: BigDecimal): List<LineItem> {
        // An empty cart has nothing to reconcile.
        if (items.isEmpty()) return items
        // With no tax-inclusive line and no bill-discount share set, the lines are returned as is,
        // whatever the ticket discount.
        if (items.none { it.priceIncludesTax != null || it.billDiscountShare.signum() != 0 }) {
            return items
        }

        // Sum of the shares already carried by the lines; compared with the ticket discount, which
        // is zero when none was applied.
        val allocated = items.fold(BigDecimal.ZERO) { acc, line -> acc + line.billDiscountShare }
        // compareTo rather than equals, because BigDecimal equals also compares scale and would
        // treat 5.0 and 5.00 as different, forcing a needless re-allocation.
        if (allocated.compareTo(ticketDiscount) == 0) return items

        // Shares are redistributed only when they don't match the ticket discount.
        return FinalPriceTax.apply(items, ticketDiscount)
    }
}
