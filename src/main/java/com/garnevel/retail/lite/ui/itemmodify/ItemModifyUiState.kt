package com.garnevel.retail.lite.ui.itemmodify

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
    /** Raw text the user typed in the Discount field. */
    val discountInput: String = "",
    /** True = the discount is a % ; false = a FIXED amount. */
    val isPercent: Boolean = true,
    val missing: Boolean = false,
    /** Set when Done/Delete has been applied. */
    val done: Boolean = false,
) {
    /**
     * Empty or unparseable text counts as no discount rather than an error.
     */
    private val rawInput: BigDecimal get() = discountInput.toBigDecimalOrNull() ?: BigDecimal.ZERO

    /** The discount resolved to a money amount for the current qty/price/mode. */
    val resolvedDiscount: BigDecimal
        get() = LineDiscount.resolve(quantity, unitPrice, rawInput, isPercent)

    /**
     * Clamped at zero: price 5, quantity 2 and a fixed discount of 12 give 0, not -2.
     */
    val newLineTotal: BigDecimal
        get() = (unitPrice * quantity - resolvedDiscount).max(BigDecimal.ZERO)
}
