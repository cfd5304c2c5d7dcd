package com.garnevel.qsr.lite.ui.pos

import com.garnevel.core.model.AddOnItem
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.util.UUID

/** A line in the cart. */
data class CartLine(
    val lineId: UUID,
    val productId: UUID,
    val name: String,
    val quantity: BigDecimal,
    val unitPrice: BigDecimal,
    val discount: BigDecimal = BigDecimal.ZERO,
    /** Line-scoped discount percentage. */
    val discountPercent: BigDecimal? = null,
    /** SKU/code of the line. */
    val code: String? = null,
    val description: String? = null,
    /** Product-level category code. */
    val productCategory: String? = null,
    val costPrice: BigDecimal = BigDecimal.ZERO,
    /** Priced add-on/modifier rows. */
    val addOnItems: List<AddOnItem> = emptyList(),
    /** Applied variance codes. */
    val varianceCodes: List<String> = emptyList(),
    /** Applied variance ids. */
    val varianceIds: List<UUID> = emptyList(),
    /** Line whose amount is entered at the counter. */
    val isOpenAmount: Boolean = false,
) {
    /** Sum of quantity × unit price over the add-on rows. */
    private val addOnTotal: BigDecimal
        get() = addOnItems.fold(BigDecimal.ZERO) { acc, item ->
            acc.add(item.quantity.multiply(item.unitPrice))
        }

    /** Unit price including the per-unit add-on share, rounded to 2dp. */
    val effectiveUnitPrice: BigDecimal
        get() {
            // With zero or negative quantity no add-on share is added, which also avoids dividing
            // by zero.
            val addOnDelta = if (quantity > BigDecimal.ZERO && addOnItems.isNotEmpty()) {
                // DECIMAL128 stops a non-terminating quotient from throwing, e.g. 1.00 of add-ons
                // over quantity 3 gives 0.3333…
                addOnTotal.divide(quantity, MathContext.DECIMAL128)
            } else {
                BigDecimal.ZERO
            }
            // Rounding happens once, after the add-on share is added: 2.50 + 0.3333… gives 2.83.
            return unitPrice.add(addOnDelta).setScale(2, RoundingMode.HALF_UP)
        }

    /** Plain when nothing is customized. */
    val isPlain: Boolean
        get() = addOnItems.isEmpty() && varianceCodes.isEmpty() && varianceIds.isEmpty() && !isOpenAmount

    /**
     * Uses the unrounded add-on total, so it can differ from effectiveUnitPrice × quantity: 3 ×
     * 2.50 + 1.00 is 8.50, while 3 × 2.83 is 8.49. A discount larger than the line clamps the
     * total to zero.
     */
    val lineTotal: BigDecimal
        get() = unitPrice.multiply(quantity)
            .add(addOnTotal)
            .subtract(discount)
            .max(BigDecimal.ZERO)
}
