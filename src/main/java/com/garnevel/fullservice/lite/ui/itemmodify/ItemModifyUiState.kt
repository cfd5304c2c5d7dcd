/*
 * Holds the editable fields of one bill line and works out the discount amount and new line total
 * each time they are read. These values therefore follow the quantity, price and discount text
 * without being stored separately.
 */
package com.garnevel.fullservice.lite.ui.itemmodify

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.feature.checkout.LineDiscount
import java.math.BigDecimal
import java.util.UUID

/** Form state for the Item Modify dialog. */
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
     * Empty or unparseable discount text counts as zero.
     */
    private val rawInput: BigDecimal get() = discountInput.toBigDecimalOrNull() ?: BigDecimal.ZERO

    /** Absolute discount amount for the current input. */
    val resolvedDiscount: BigDecimal
        get() = LineDiscount.resolve(quantity, unitPrice, rawInput, isPercent)

    /**
     * Clamped at zero: price 5, quantity 2, discount 12 gives 0, not -2.
     */
    val newLineTotal: BigDecimal
        get() = (unitPrice * quantity - resolvedDiscount).max(BigDecimal.ZERO)
}
