/*
 * Builds a return receipt for a sale. Requested lines that are not revoked and have a positive
 * quantity become returned items, and RefundValueCalculator then prices the whole return. Any item
 * whose own subtotal differs from the quote is stored with the quoted amount. Refund payments
 * follow the sale's tenders: a sale with a trade-in leg spreads the total over its other payments
 * through exchangeRefundPayments, and any other sale gets one leg for the full total.
 */
package com.garnevel.feature.refund

import com.garnevel.core.model.Payment
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReturnedLineItem
import com.garnevel.core.model.ReturnedReceipt
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.TicketStatus
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID

/**
 * Assembles a [ReturnedReceipt] from the original [Receipt] and the per-line quantities being returned.
 * Refund payments are recorded against [returnedTill][build].
 *
 * [returns] maps an original line item id to the quantity being returned.
 */
object ReturnBuilder {

    /**
     * Line amounts, the refund total and the rounding adjustment come from [RefundValueCalculator];
     * throws [RefundQuoteUnavailableException] when its quote is not valid.
     */
    fun build(
        original: Receipt,
        returns: Map<UUID, BigDecimal>,
        returnedTill: SalesTill,
        cashierName: String,
        cashierId: UUID,
        now: OffsetDateTime,
        newId: () -> UUID,
        reason: String? = null,
        note: String? = null,
        previousReturns: List<ReturnedReceipt> = emptyList(),
        allowPartial: Boolean = false,
        allocatedAmounts: Map<UUID, BigDecimal> = emptyMap(),
        retainAllocatedProductIds: Set<UUID> = emptySet(),
    ): ReturnedReceipt {
        // Only the receipt number stamp uses this UTC time; date and timestamp keep the caller's
        // offset, so near midnight the stamp can show a different day than date.
        val returnedAt = now.withOffsetSameInstant(ZoneOffset.UTC)
        val returnedItems: List<ReturnedLineItem> = original.items
            .filter { !it.isRevoked }
            .mapNotNull { sub ->
                val q = returns[sub.lineItemId] ?: return@mapNotNull null
                // compareTo treats 0 and 0.00 alike; zero or negative quantities, and lines
                // missing from returns, give no item.
                if (q.compareTo(BigDecimal.ZERO) <= 0) return@mapNotNull null
                // A caller-allocated amount is kept only when it is zero or positive; a negative
                // one becomes null.
                ReturnedLineItem(
                    lineItemId = sub.lineItemId, productId = sub.productId, code = sub.code,
                    description = sub.description, quantity = sub.quantity,
                    unitPrice = sub.unitPrice, tax = sub.tax,
                    addOnItems = sub.addOnItems, returnedQuantity = q,
                    allocatedReturnedAmount = allocatedAmounts[sub.lineItemId]
                        ?.takeIf { it.signum() >= 0 },
                    discount = sub.discount,
                    priceIncludesTax = sub.priceIncludesTax,
                    billDiscountShare = sub.billDiscountShare,
                    portionMultiplier = sub.portionMultiplier,
                )
            }
        val stamp = returnedAt.format(RET_STAMP)

        // The quote receives the full returns map, including ids the filter above dropped, and
        // allowPartial as passThroughExcluded.
        val quote = RefundValueCalculator.quote(
            receipt = original, returns = returns, priorReturns = previousReturns, passThroughExcluded = allowPartial,
            allocatedAmounts = allocatedAmounts, retainAllocatedProductIds = retainAllocatedProductIds,
        )
        if (!quote.isValid) throw RefundQuoteUnavailableException()
        val adjustment = quote.roundingAdjustment
        val returnTotal = quote.amount
        val pricedItems = returnedItems.map { item ->
            val allocated = quote.lineAmounts.getValue(item.lineItemId)
            // compareTo ignores scale, so 5.0 against 5.00 leaves the item unchanged; only a real
            // difference replaces allocatedReturnedAmount.
            if (item.returnedSubTotalAfterTax.compareTo(allocated) != 0) {
                item.copy(allocatedReturnedAmount = allocated)
            } else item
        }

        // Example: a refund of 30 on a sale paid with 20 by card plus a trade-in leg gives a 20
        // card leg and a 10 cash leg.
        val returnPayments = if (
            returnTotal.compareTo(BigDecimal.ZERO) > 0 &&
            original.payments.any { !it.isRevoked && it.code.equals(TRADE_IN_CODE, ignoreCase = true) }
        ) {
            exchangeRefundPayments(original, returnTotal, returnedTill, now, newId)
        } else if (returnTotal.compareTo(BigDecimal.ZERO) > 0) {
            // The single leg copies the type, name, code and channel of the first non-revoked
            // positive payment and carries the full total even if that payment was smaller; with
            // no such payment, or with a total of zero or less, no refund payment is made.
            original.payments.firstOrNull {
                !it.isRevoked && it.amount.compareTo(BigDecimal.ZERO) > 0
            }
                ?.let { leg ->
                    listOf(
                        Payment(
                            paymentId = newId(),
                            paymentTypeId = leg.paymentTypeId,
                            ticketId = original.ticketId,
                            receiptId = original.receiptId,
                            salesTillId = returnedTill.salesTillId,
                            name = leg.name,
                            code = leg.code,
                            date = now.toLocalDate(),
                            timestamp = now,
                            amount = returnTotal,
                            tendered = returnTotal,
                            status = TicketStatus.Completed,
                            paymentChannel = leg.paymentChannel,
                        ),
                    )
                } ?: emptyList()
        } else emptyList()

        // Payment ids are drawn from newId before the receipt id. originalCashier is the original
        // seller, and returnedCashier is the person processing the return.
        return ReturnedReceipt(
            returnedReceiptId = newId(),
            receiptId = original.receiptId,
            receiptNo = original.no,
            ticketId = original.ticketId,
            ticketNo = original.ticketNo,
            no = "RET-$stamp-${original.receiptId}",
            date = now.toLocalDate(),
            timestamp = now,
            returnedItems = pricedItems,
            refundPayments = returnPayments,
            // "Bill in" the original sale belongs to, and "bill out" the till the return is processed in.
            originalTillNo = original.tillNo,
            originalTillId = original.tillId,
            returnedTillId = returnedTill.salesTillId,
            returnedTillNo = returnedTill.no,
            customerId = original.customerId,
            originalCashier = original.cashier,
            returnedCashier = cashierName,
            originalCashierId = original.cashierId,
            returnedCashierId = cashierId,
            reason = reason,
            comment = note,
            roundingAdjustment = adjustment,
        )
    }
}
