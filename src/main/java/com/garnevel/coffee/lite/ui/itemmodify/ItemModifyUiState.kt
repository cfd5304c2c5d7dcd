/*
 * Holds the item-edit screen's fields as an immutable snapshot and works out the discount amount
 * and new line total from them each time they are read. Text that cannot be parsed counts as zero.
 */
package com.garnevel.coffee.lite.ui.itemmodify

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.feature.checkout.LineDiscount
import java.math.BigDecimal
import java.util.UUID

data class ItemModifyUiState(
    val loading: Boolean = true,
    val lineId: UUID = EMPTY_UUID,
    val description: String = "",
    val code: String = "",
    val unitPrice: BigDecimal = BigDecimal.ZERO,
    val quantity: BigDecimal = BigDecimal.ONE,
    val discountInput: String = "",
    val isPercent: Boolean = true,
    val missing: Boolean = false,
    val done: Boolean = false,
) {
    /**
     * Blank or non-numeric discount text resolves to zero instead of throwing.
     */
    private val rawInput: BigDecimal get() = discountInput.toBigDecimalOrNull() ?: BigDecimal.ZERO

    /**
     * Recomputed on each access from quantity, unit price, parsed input and mode.
     */
    val resolvedDiscount: BigDecimal
        get() = LineDiscount.resolve(quantity, unitPrice, rawInput, isPercent)

    /** Line total after the resolved discount, never below zero. */
    val newLineTotal: BigDecimal
        get() = (unitPrice * quantity - resolvedDiscount).max(BigDecimal.ZERO)
}
