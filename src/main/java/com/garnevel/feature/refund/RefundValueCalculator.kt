package com.garnevel.feature.refund

import com.garnevel.core.model.LineItem
import com.garnevel.core.model.ProductAccountingClass
import com.garnevel.core.model.ProductAccountingClassifier
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReturnedLineItem
import com.garnevel.core.model.ReturnedReceipt
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.util.UUID

/**
 * Pro-rata refund valuation for returned receipt lines.
 *
 * A partial quantity refunds the corresponding fraction of the line's
 * gross value, less the same fraction of its line discount and of its
 * share of the receipt-level bill discount.
 */
object RefundValueCalculator {

    private const val MONEY_SCALE = 2

    /**
     * Whether [line] takes part in the receipt-level bill discount: gifts
     * and pass-through products do not.
     */
    private fun takesBillDiscount(line: LineItem): Boolean =
        !line.isGift &&
            ProductAccountingClassifier.resolve(line).accountingClass != ProductAccountingClass.PassThrough

    fun lineRefundValue(
        receipt: Receipt,
        line: LineItem,
        returnQty: BigDecimal,
        passThroughExcluded: Boolean = false
    ): BigDecimal =
        // Exact unit * quantity comes first; only the finished total is
        // rounded for cash movement.
        lineRefundValueBeforeRounding(receipt, line, returnQty, passThroughExcluded)
            .setScale(MONEY_SCALE, RoundingMode.HALF_UP)

    private fun lineRefundValueBeforeRounding(
        receipt: Receipt,
        line: LineItem,
        returnQty: BigDecimal,
        passThroughExcluded: Boolean
    ): BigDecimal {
        // This also keeps the division below from ever dividing by zero.
        if (returnQty <= BigDecimal.ZERO || line.quantity <= BigDecimal.ZERO) {
            return BigDecimal.ZERO
        }
        // Over-asking is clamped, so the fraction never exceeds 1.
        val qty = returnQty.min(line.quantity)
        // DECIMAL128 keeps non-terminating quotients like 1/3 from throwing.
        val fraction = qty.divide(line.quantity, MathContext.DECIMAL128)
        // Example: a 3-unit line with gross 30, line discount 3 and bill share 6, returning 1,
        // refunds 10 − 1 − 2 = 7. Discounts larger than the gross floor the result at zero.
        return grossRefundValue(line, qty)
            .subtract(line.discount.multiply(fraction))
            .subtract(billDiscountFor(receipt, line, passThroughExcluded).multiply(fraction))
            .max(BigDecimal.ZERO)
    }

    /**
     * Refund total for [returns], which maps lineItemId -> returned
     * quantity. Revoked lines and lines without an entry are skipped; the
     * sum is rounded to money scale.
     */
    fun refundTotal(
        receipt: Receipt,
        returns: Map<UUID, BigDecimal>,
        passThroughExcluded: Boolean = false
    ): BigDecimal {
        if (returns.isEmpty()) return BigDecimal.ZERO
        return receipt.items.filterNot { it.isRevoked }
            .fold(BigDecimal.ZERO) { acc, line ->
                val qty = returns[line.lineItemId] ?: return@fold acc
                // Each line is rounded before it is added, so the total is the sum of rounded line
                // values.
                acc + lineRefundValue(receipt, line, qty, passThroughExcluded)
            }
            .setScale(MONEY_SCALE, RoundingMode.HALF_UP)
    }

    /**
     * Prices a return set and the per-line refund amounts, reconciled so
     * that the line amounts plus the rounding adjustment equal the quoted
     * amount.
     *
     * A full return of the live basket is capped at the remaining paid
     * balance and takes the receipt's rounding adjustment not yet used by
     * prior returns. Otherwise the summed line values plus their rounding
     * adjustment are capped to the paid balance. The residual between the
     * cap and the line values is added to the last line, or shaved off the
     * lines last-line-first when negative. A quote that cannot be
     * reconciled is returned invalid with zero amounts.
     */
    fun quote(
        receipt: Receipt,
        returns: Map<UUID, BigDecimal>,
        priorReturns: List<ReturnedReceipt> = emptyList(),
        passThroughExcluded: Boolean = false,
        allocatedAmounts: Map<UUID, BigDecimal> = emptyMap(),
        retainAllocatedProductIds: Set<UUID> = emptySet()
    ): Quote {
        val activeLines = receipt.items.filterNot { it.isRevoked }
        val returnedLines = activeLines.filter {
            (returns[it.lineItemId] ?: BigDecimal.ZERO).signum() > 0
        }

        // Negative amounts and ids that are not among the returned lines are dropped. Kept amounts
        // replace the computed line value.
        val validatedAllocations = LinkedHashMap<UUID, BigDecimal>()
        for ((lineId, amount) in allocatedAmounts) {
            if (amount < BigDecimal.ZERO) continue
            if (returnedLines.none { it.lineItemId == lineId }) continue
            validatedAllocations[lineId] = amount
        }

        // getValue cannot fail here, since returnedLines holds only ids with a positive entry in
        // returns.
        val candidateLineAmounts = returnedLines.associate { line ->
            line.lineItemId to (
                validatedAllocations[line.lineItemId]
                    ?: lineRefundValue(receipt, line, returns.getValue(line.lineItemId), passThroughExcluded)
                )
        }.toMutableMap()
        val lineTotal = candidateLineAmounts.values.fold(BigDecimal.ZERO) { acc, a -> acc + a }

        val receiptBalance = remainingPaidBalance(receipt, priorReturns)
        val activeQuantities = RefundCalculator.returnableQuantities(activeLines, priorReturns)
            .filterValues { it.signum() > 0 }
        // Quantities are compared with compareTo, so 2 and 2.00 match. Explicit allocations, or a
        // prior allocated return of a retained product, rule out the full-return path.
        val fullActiveReturn = returnedLines.isNotEmpty() &&
            activeQuantities.isNotEmpty() &&
            activeQuantities.all { (lineId, quantity) ->
                (returns[lineId] ?: BigDecimal.ZERO).compareTo(quantity) == 0
            } &&
            receipt.totalAfterTax.signum() > 0 &&
            receiptBalance != null &&
            validatedAllocations.isEmpty() &&
            priorReturns.none { prior ->
                prior.returnedItems.any { returned ->
                    returned.allocatedReturnedAmount != null &&
                        retainAllocatedProductIds.contains(returned.productId)
                }
            }

        // Across all returns, the rounding taken adds up to the receipt's own rounding adjustment.
        var adjustment = if (fullActiveReturn) {
            // The receipt's rounding adjustment less what prior returns already took.
            receipt.roundingAdjustment -
                priorReturns.fold(BigDecimal.valueOf(0L)) { acc, prior -> acc + prior.roundingAdjustment }
        } else {
            quoteAdjustment(receipt, priorReturns, lineTotal)
        }
        val cappedAmount = if (fullActiveReturn) {
            // Not null here, because fullActiveReturn requires a non-null balance.
            receiptBalance!!
        } else {
            capToPaidBalance(receipt, priorReturns, lineTotal + adjustment)
        }

        // Outside a full return, recompute the adjustment for the remaining line target until it
        // is stable; a negative target or a repeated value has no fixed point.
        val seenAdjustments = HashSet<BigDecimal>()
        while (true) {
            val current = adjustment
            // A negative target means the adjustment exceeds the cap, so no valid split exists.
            val linesTarget = cappedAmount - current
            // BigDecimal equality counts scale, so values are stripped first; otherwise 0.5 and
            // 0.50 would look new and a two-value cycle could run forever.
            if (linesTarget.signum() < 0 || !seenAdjustments.add(current.stripTrailingZeros())) break
            if (!fullActiveReturn) adjustment = quoteAdjustment(receipt, priorReturns, linesTarget)
            // A changed adjustment gives a different line target, so the next pass prices that
            // target before anything is distributed.
            if (adjustment.compareTo(current) != 0) continue

            // Lines plus residual plus adjustment equal the capped amount. For example, cap 10.00,
            // adjustment 0.02 and line total 9.95 leave a residual of 0.03.
            val residual = cappedAmount - current - lineTotal
            var remaining = residual
            for (line in returnedLines.asReversed()) {
                val lineId = line.lineItemId
                val value = candidateLineAmounts.getValue(lineId)
                // A positive residual lands entirely on the last line. A negative one takes each
                // line down no lower than zero: -0.05 against a 0.03 line takes 0.03 and carries
                // -0.02 to the previous line.
                val delta = if (remaining.signum() < 0) remaining.max(value.negate()) else remaining
                candidateLineAmounts[lineId] = value + delta
                remaining -= delta
                if (remaining.signum() == 0) break
            }
            // Every line already reached zero and some shortfall is left, so the amounts cannot
            // add up to the cap.
            if (remaining.signum() != 0) {
                return Quote(
                    BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    isValid = false
                )
            }
            return Quote(cappedAmount, current, residual, candidateLineAmounts)
        }
        return Quote(
            BigDecimal.ZERO,
            BigDecimal.ZERO,
            BigDecimal.ZERO,
            isValid = false
        )
    }

    private fun quoteAdjustment(
        receipt: Receipt,
        priorReturns: List<ReturnedReceipt>,
        rawRefundTotal: BigDecimal
    ): BigDecimal =
        RefundRoundingPolicy.forReceipt(receipt, priorReturns, emptyList(), rawRefundTotal)

    fun grossRefundValue(line: LineItem, returnQty: BigDecimal): BigDecimal {
        val returned = ReturnedLineItem(
            quantity = line.quantity,
            unitPrice = line.unitPrice,
            // A tax-included price already charged this amount inside
            // `unitPrice`; re-adding it would refund money this receipt
            // never collected.
            tax = if (line.priceIncludesTax == true) BigDecimal.ZERO else line.tax,
            returnedQuantity = returnQty,
            addOnItems = line.addOnItems,
            portionMultiplier = line.portionMultiplier
        )
        return returned.returnedSubTotalAfterTax
    }

    private fun billDiscountFor(
        receipt: Receipt,
        line: LineItem,
        passThroughExcluded: Boolean
    ): BigDecimal {
        val billDiscount = receipt.discount ?: BigDecimal.ZERO
        if (billDiscount <= BigDecimal.ZERO) return BigDecimal.ZERO

        val liveLines = receipt.items.filterNot { it.isRevoked }
        val allocatedBasis =
            liveLines.fold(BigDecimal.ZERO) { acc, item -> acc + item.billDiscountShare }
        // Stored per-line shares are used as they are only when they sum exactly to the bill
        // discount.
        if (allocatedBasis.compareTo(billDiscount) == 0) return line.billDiscountShare

        val eligibleLines = if (passThroughExcluded) {
            liveLines.filter(::takesBillDiscount)
        } else {
            liveLines
        }
        val eligibleBasis = eligibleLines.fold(BigDecimal.ZERO) { acc, item ->
            acc + (item.subTotalBeforeDiscount - item.discount).max(BigDecimal.ZERO)
        }
        // If the eligible lines' net value cannot absorb the whole discount, it is spread over
        // every live line instead.
        val sharedLines = if (eligibleBasis >= billDiscount) eligibleLines else liveLines
        if (sharedLines.none { it.lineItemId == line.lineItemId }) return BigDecimal.ZERO
        val basis = sharedLines.fold(BigDecimal.ZERO) { acc, item ->
            acc + item.subTotalBeforeDiscount
        }
        return if (basis <= BigDecimal.ZERO) {
            BigDecimal.ZERO
        } else {
            // The split is by subTotalBeforeDiscount. For example, a discount of 10 over a basis
            // of 200 gives a 50 line a share of 2.5.
            billDiscount.multiply(
                line.subTotalBeforeDiscount.divide(basis, MathContext.DECIMAL128)
            )
        }
    }

    /**
     * The receipt's paid balance still open to be refunded: the non-revoked
     * payments, bounded by the receipt total, minus what prior returns
     * already refunded (their non-revoked refund payments, or their
     * returned items amount when they have none), floored at zero.
     * Returns null when the receipt has no non-revoked payments.
     */
    fun remainingPaidBalance(
        receipt: Receipt,
        priorReturns: Iterable<ReturnedReceipt>
    ): BigDecimal? {
        val livePayments = receipt.payments.filterNot { it.isRevoked }
        if (livePayments.isEmpty()) return null

        val committedPaid =
            livePayments.fold(BigDecimal.ZERO) { acc, p -> acc + p.amount }.max(BigDecimal.ZERO)
        // Bound by the receipt total so an over-recorded paid sum can never
        // present value the receipt never charged as refundable.
        val chargedTotal =
            if (receipt.totalAfterTax > BigDecimal.ZERO) {
                // The lines are priced with their full quantities. This path uses no prior returns
                // or paid balance, so it does not recurse back here.
                receipt.totalAfterTax
            } else {
                // Without a positive total, price the whole basket from its lines.
                refundTotal(
                    receipt,
                    receipt.items.associate { it.lineItemId to it.quantity }
                )
            }
                .max(BigDecimal.ZERO)
        // Example: paid 120 against a total of 100 leaves 100 refundable.
        val committedAmount = committedPaid.min(chargedTotal)

        val alreadyReturned =
            priorReturns.fold(BigDecimal.ZERO) { acc, prior ->
                val liveRefunds = prior.refundPayments.filterNot { it.isRevoked }
                val out =
                    if (liveRefunds.isNotEmpty()) {
                        // Live refund payments take precedence over the prior return's item
                        // amount.
                        liveRefunds.fold(BigDecimal.ZERO) { s, p -> s + p.amount }
                    } else {
                        prior.returnedItemsAmount
                    }
                acc + out
            }.max(BigDecimal.ZERO)

        return (committedAmount - alreadyReturned).max(BigDecimal.ZERO)
    }

    /**
     * Caps [candidate], floored at zero, to the remaining paid balance;
     * without recorded payments the floored candidate is returned.
     */
    fun capToPaidBalance(
        receipt: Receipt,
        priorReturns: Iterable<ReturnedReceipt>,
        candidate: BigDecimal
    ): BigDecimal {
        val positive = candidate.max(BigDecimal.ZERO)

        // With no live payments the candidate is only floored at zero.
        val remaining = remainingPaidBalance(receipt, priorReturns) ?: return positive
        return if (positive > remaining) remaining else positive
    }

    data class Quote(
        val amount: BigDecimal,
        val roundingAdjustment: BigDecimal,
        val residual: BigDecimal,
        val lineAmounts: Map<UUID, BigDecimal> = emptyMap(),
        val isValid: Boolean = true
    )
}
