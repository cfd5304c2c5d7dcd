/*
 * A quantity of an add-on at a unit price, with subtotals derived on each read: quantity times
 * price, minus discount, then plus tax.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

data class AddOnItem(
    val addOnId: UUID = EMPTY_UUID,
    val quantity: BigDecimal = BigDecimal.ZERO,
    val unitPrice: BigDecimal = BigDecimal.ZERO,
    val discount: BigDecimal? = null,
    val taxCode: String? = null,
    val taxRate: BigDecimal? = null,
    val description: String? = null,
    val taxId: UUID? = null,
    val tax: BigDecimal? = null,
) {
    val subTotalBeforeDiscount: BigDecimal
        get() = quantity.multiply(unitPrice)

    /**
     * A null discount counts as zero; e.g. 3 × 2.50 = 7.50, minus a discount of 1.00, gives 6.50.
     */
    val subTotal: BigDecimal
        get() = subTotalBeforeDiscount.subtract(discount ?: BigDecimal.ZERO)

    /**
     * Tax is added as a stored amount, not computed from taxRate; a null tax adds nothing.
     */
    val subTotalAfterTax: BigDecimal
        get() = subTotal.add(tax ?: BigDecimal.ZERO)
}
