package com.garnevel.mixedrice.lite.ui.itemmodify

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.feature.checkout.LineDiscount
import java.math.BigDecimal
import java.util.UUID

/**
 * State for the Item Modification screen — a full-screen editor for a single
 * cart line (qty + discount).
 */
data class ItemModifyUiState(
    val loading: Boolean = true,
    val lineId: UUID = EMPTY_UUID,
    val description: String = "",
    val code: String = "",
    /** Price per unit. */
    val unitPrice: BigDecimal = BigDecimal.ZERO,
    val quantity: BigDecimal = BigDecimal.ONE,
    /** The discount text as typed — a % when [isPercent], else a fixed amount. */
    val discountInput: String = "",
    val isPercent: Boolean = true,
    val missing: Boolean = false,
    val done: Boolean = false,
) {
    /**
     * Blank or half-typed input such as "" or "." counts as zero instead of failing, so
     * resolvedDiscount and the preview total stay defined while the user is still typing.
     */
    private val rawInput: BigDecimal
        get() = discountInput.toBigDecimalOrNull() ?: BigDecimal.ZERO

    /** The discount the line will carry, as resolved by [LineDiscount]. */
    val resolvedDiscount: BigDecimal
        get() = LineDiscount.resolve(quantity, unitPrice, rawInput, isPercent)

    /** Live preview of the resulting line total, floored at zero. */
    val newLineTotal: BigDecimal
        get() =
            (unitPrice.multiply(quantity) - resolvedDiscount)
                .let { if (it.signum() < 0) BigDecimal.ZERO else it }
}
