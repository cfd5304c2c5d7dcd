package com.garnevel.core.model

import java.math.BigDecimal
import java.math.MathContext
import java.util.UUID

/**
 * A line item of an earlier sale that is being returned.
 *
 * @property lineItemId ID of the original line item.
 * @property productId Product being returned.
 * @property code Product code.
 * @property description Product description.
 * @property quantity Original quantity sold.
 * @property unitPrice Unit price at sale time.
 * @property tax Tax on this line item.
 * @property addOnItems Add-on items included with this line item.
 * @property returnedQuantity Quantity being returned.
 * @property valueFactor Optional value factor of the line.
 * @property returnedPolicyId ID of the return policy applied to this item.
 * @property allocatedReturnedAmount Pre-allocated return amount; when set it is used as the returned subtotal.
 * @property discount Discount applied to this line item.
 * @property priceIncludesTax Whether the unit price includes tax.
 * @property billDiscountShare Share of the bill-level discount allocated to this line.
 * @property portionMultiplier Portion multiplier of the line; values not above zero count as one.
 */
data class ReturnedLineItem(
    val lineItemId: UUID = EMPTY_UUID,
    val productId: UUID = EMPTY_UUID,
    val code: String? = null,
    val description: String? = null,
    val quantity: BigDecimal = BigDecimal.ZERO,
    val unitPrice: BigDecimal = BigDecimal.ZERO,
    val tax: BigDecimal = BigDecimal.ZERO,
    val addOnItems: List<AddOnItem> = emptyList(),
    val returnedQuantity: BigDecimal = BigDecimal.ZERO,
    val valueFactor: BigDecimal? = null,
    val returnedPolicyId: UUID? = null,
    val allocatedReturnedAmount: BigDecimal? = null,
    val discount: BigDecimal = BigDecimal.ZERO,
    val priceIncludesTax: Boolean? = null,
    val billDiscountShare: BigDecimal = BigDecimal.ZERO,
    val portionMultiplier: BigDecimal = BigDecimal.ONE,
) {
    private val effectivePortion: BigDecimal
        get() = if (portionMultiplier > BigDecimal.ZERO) portionMultiplier else BigDecimal.ONE

    /**
     * Returns the amount to refund for the returned quantity of this line.
     *
     * Uses [allocatedReturnedAmount] when present. Otherwise, when [priceIncludesTax] is known,
     * the full line total (including discounts, tax, add-ons and bill discount share) is scaled by
     * the returned fraction; when it is unknown, a simpler per-unit calculation is used.
     */
    val returnedSubTotalAfterTax: BigDecimal get() {
        // A preset amount wins even when quantity is zero.
        allocatedReturnedAmount?.let { return it }

        // Stops division by zero and makes a zero or negative sold quantity refund nothing.
        if (quantity.signum() <= 0) return BigDecimal.ZERO

        // DECIMAL128 lets fractions like 1/3 round to 34 digits; a plain divide would throw
        // ArithmeticException.
        val returnedFraction = returnedQuantity.divide(quantity, MathContext.DECIMAL128)
        val taxIncludedInPrice = priceIncludesTax

        if (taxIncludedInPrice != null) {
            val addOnDiscounts = addOnItems.fold(BigDecimal.ZERO) { acc, a -> acc + (a.discount ?: BigDecimal.ZERO) }
            val addOnTax = addOnItems.fold(BigDecimal.ZERO) { acc, a -> acc + (a.tax ?: BigDecimal.ZERO) }

            val lineSubTotalBeforeDiscount = (unitPrice * quantity) * effectivePortion + addOnItems.fold(BigDecimal.ZERO) { acc, a -> acc + a.subTotalBeforeDiscount }
            // With tax in the price, tax is taken out and added back, so the total is unchanged;
            // otherwise tax is added. Example: price 10, quantity 2, tax 3 gives 20 included, 23
            // not included.
            val lineSubTotal = lineSubTotalBeforeDiscount - discount - (if (taxIncludedInPrice) tax else BigDecimal.ZERO) - addOnDiscounts + tax + addOnTax - billDiscountShare
            // Multiplying before dividing keeps 1 of 3 returned from a 30 line at exactly 10
            // instead of rounding a third first.
            return (lineSubTotal * returnedQuantity).divide(quantity, MathContext.DECIMAL128)
        } else {
            val linePortion = unitPrice * effectivePortion
            // Unit price scales by the returned quantity, but tax scales by the returned fraction.
            val lineSubTotalBeforeTax = (linePortion * returnedQuantity).add(returnedFraction.multiply(tax))
            val addOnsRefund = returnedFraction.multiply(addOnItems.fold(BigDecimal.ZERO) { acc, a -> acc + a.subTotalAfterTax })
            return lineSubTotalBeforeTax + addOnsRefund
        }
    }
}
