package com.garnevel.retail.lite.ui.pos

import com.garnevel.core.model.AddOnItem
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.util.UUID

data class CartLine(
    val lineId: UUID,
    val productId: UUID,
    val name: String,
    val quantity: BigDecimal,
    val unitPrice: BigDecimal,
    /** Flat discount applied to this line. */
    val discount: BigDecimal = BigDecimal.ZERO,
    /** Percent discount entered for this line, or `null` when there is none. */
    val discountPercent: BigDecimal? = null,
    val code: String? = null,
    val description: String? = null,
    val productCategory: String? = null,
    val costPrice: BigDecimal = BigDecimal.ZERO,
    val addOnItems: List<AddOnItem> = emptyList(),
    val varianceCodes: List<String> = emptyList(),
    val varianceIds: List<UUID> = emptyList(),
    /** True for a cashier-keyed open-amount line. */
    val isOpenAmount: Boolean = false,
) {
    /** True when this line has no add-ons, no variances and is not an open-amount line. */
    fun isPlain(): Boolean = addOnItems.isEmpty() && varianceCodes.isEmpty() && varianceIds.isEmpty() && !isOpenAmount

    private val addOnTotal: BigDecimal
        get() = addOnItems.fold(BigDecimal.ZERO) { sum, item -> sum + (item.quantity * item.unitPrice) }

    /**
     * Add-on charges are line-total amounts, not another per-unit price. They are spread
     * across the quantity and added to [unitPrice], rounded to 2 decimal places.
     */
    val effectiveUnitPrice: BigDecimal
        get() {
            // A zero or negative quantity would make the division fail, so add-ons are then left
            // out of the unit price.
            val addOnUnitAdditional = if (quantity > BigDecimal.ZERO && addOnItems.isNotEmpty())
                // DECIMAL128 is needed because an add-on total that does not divide evenly, such
                // as 10.00 / 3, would otherwise throw. With unitPrice 5.00 that gives 5.00 +
                // 3.333… = 8.33.
                addOnTotal.divide(quantity, MathContext.DECIMAL128)
            else
                BigDecimal.ZERO
            return (unitPrice + addOnUnitAdditional).setScale(2, RoundingMode.HALF_UP)
        }

    /**
     * This uses the unrounded add-on total, so it can differ from effectiveUnitPrice × quantity
     * (25.00 vs 8.33 × 3 = 24.99). A discount larger than the amount clamps to zero.
     */
    val lineTotal: BigDecimal
        get() = (unitPrice * quantity + addOnTotal - discount).max(BigDecimal.ZERO)
}
