/*
 * Holds the edit state of one cart line. The discount and new total are recomputed on each read,
 * so they track every change to quantity, price, input or percent mode.
 */
package com.garnevel.qsr.lite.ui.itemmodify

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
     * Empty or unparsable input counts as zero, so "" and "abc" both give 0.
     */
    private val rawInput: BigDecimal get() = discountInput.toBigDecimalOrNull() ?: BigDecimal.ZERO
    /** Discount amount resolved from the current input. */
    val resolvedDiscount: BigDecimal get() = LineDiscount.resolve(quantity, unitPrice, rawInput, isPercent)
    /**
     * Clamped at zero: price 5 × quantity 2 with a discount of 12 gives 0, not −2.
     */
    val newLineTotal: BigDecimal
        get() = unitPrice.multiply(quantity).subtract(resolvedDiscount).max(BigDecimal.ZERO)
}
