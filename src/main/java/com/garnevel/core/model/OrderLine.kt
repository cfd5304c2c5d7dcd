package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

/** A line item on an order request. [productId] defaults to [EMPTY_UUID]. */
data class OrderLine(
    val productId: UUID = EMPTY_UUID,
    val name: String = "",
    val quantity: BigDecimal = BigDecimal.ONE,
    val unitPrice: BigDecimal = BigDecimal.ZERO,
    val notes: String? = null,
    val subTotalAfterTax: BigDecimal = BigDecimal.ZERO,
    val tax: BigDecimal = BigDecimal.ZERO,
    val priceIncludesTax: Boolean = false,
    val discount: BigDecimal = BigDecimal.ZERO,
    val lineId: UUID? = null,
    val options: List<String> = emptyList(),
    val spokenName: String? = null,
) {
    /**
     * Gross of discount and tax, unlike afterTax; e.g. 2 × 3.50 = 7.00.
     */
    val subtotal: BigDecimal get() = quantity.multiply(unitPrice)

    companion object {
        /**
         * After-tax line subtotal: raw subtotal minus [discount], plus [tax] only when [priceIncludesTax] is
         * false (un-inclusive prices add tax on top).
         */
        fun afterTax(
            quantity: BigDecimal,
            unitPrice: BigDecimal,
            tax: BigDecimal,
            priceIncludesTax: Boolean,
            discount: BigDecimal = BigDecimal.ZERO,
        ): BigDecimal {
            val subtotal = quantity.multiply(unitPrice)
            // Discount is not clamped, so one larger than the subtotal gives a negative result.
            val afterDiscount = subtotal.subtract(discount)
            // E.g. 2 × 5.00 − 1.00 = 9.00; with tax 0.90 this returns 9.90, or 9.00 when tax is
            // already included.
            return if (priceIncludesTax) afterDiscount else afterDiscount.add(tax)
        }
    }
}
