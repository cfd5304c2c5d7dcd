package com.garnevel.feature.refund

import com.garnevel.core.model.LineItem
import com.garnevel.core.model.ReturnedReceipt
import java.math.BigDecimal
import java.util.LinkedHashMap
import java.util.UUID

/**
 * Pure refund math: the **returnable quantities** (what remains after prior returns) and the
 * **within-returnable validation** — never refund the same parent quantity twice.
 */
object RefundCalculator {

    /**
     * The quantity still returnable per parent line: the receipt quantity minus everything already returned by
     * any [priorReturns], never below zero. Keyed by the parent [LineItem.lineItemId].
     */
    fun returnableQuantities(
        receiptItems: List<LineItem>,
        priorReturns: List<ReturnedReceipt>,
    ): Map<UUID, BigDecimal> {
        // Sums across all prior returns, so a line returned in two refunds counts both quantities.
        val alreadyReturned = HashMap<UUID, BigDecimal>()
        priorReturns.forEach { prior ->
            prior.returnedItems.forEach { returnedItem ->
                alreadyReturned[returnedItem.lineItemId] =
                    (alreadyReturned[returnedItem.lineItemId] ?: BigDecimal.ZERO).add(returnedItem.returnedQuantity)
            }
        }
        // LinkedHashMap keeps the result in receipt line order for callers that iterate it.
        val returnable = LinkedHashMap<UUID, BigDecimal>()
        receiptItems.forEach { item ->
            val consumed = alreadyReturned[item.lineItemId] ?: BigDecimal.ZERO
            // Clamped at zero: quantity 3 with 5 already returned gives 0, not -2.
            returnable[item.lineItemId] = item.quantity.subtract(consumed).max(BigDecimal.ZERO)
        }
        return returnable
    }

    /**
     * Throws [RefundQuantityExceededException] if [refund] exceeds the returnable quantity of any parent line.
     * A parent line absent from [returnable] is not validated here.
     */
    fun validateWithinReturnable(refund: ReturnedReceipt, returnable: Map<UUID, BigDecimal>) {
        refund.returnedItems.forEach { item ->
            val max = returnable[item.lineItemId] ?: return@forEach
            // BigDecimal comparison ignores scale, so returning 2.00 against a maximum of 2
            // passes.
            if (item.returnedQuantity > max) {
                throw RefundQuantityExceededException(
                    requested = item.returnedQuantity,
                    description = item.description ?: "",
                    maximum = max,
                )
            }
        }
    }
}
