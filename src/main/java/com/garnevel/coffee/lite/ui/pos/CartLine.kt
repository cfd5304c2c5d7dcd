package com.garnevel.coffee.lite.ui.pos

import com.garnevel.core.model.AddOnItem
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.util.UUID

/**
 * One in-progress cart line. Carries the variance/add-on selections locally plus the line
 * discount, so the UI can show modifiers inline and price the line precisely. [lineTotal] /
 * [effectiveUnitPrice] do the live modifier math.
 */
data class CartLine(
    val lineId: UUID,
    val productId: UUID,
    val name: String,
    val quantity: BigDecimal,
    /** Base unit price before modifiers and line discount. */
    val unitPrice: BigDecimal,
    /** Line discount amount. Zero when nothing discounts this line. */
    val discount: BigDecimal = BigDecimal.ZERO,
    /** Line discount as a percent (e.g. 10 = 10% off). Null = none. */
    val discountPercent: BigDecimal? = null,
    val code: String? = null,
    val description: String? = null,
    /** Product category of this line. */
    val productCategory: String? = null,
    /** Wholesale cost of the line's product. */
    val costPrice: BigDecimal = BigDecimal.ZERO,
    val addOnItems: List<AddOnItem> = emptyList(),
    val varianceCodes: List<String> = emptyList(),
    /** Selected variance option ids. */
    val varianceIds: List<UUID> = emptyList(),
    /** An open-priced line (price entered at scan). */
    val isOpenAmount: Boolean = false,
) {
    /** Σ(add-on qty × price) across the line. */
    private val addOnTotal: BigDecimal
        get() = addOnItems.fold(BigDecimal.ZERO) { acc, item -> acc + item.quantity * item.unitPrice }

    /** Effective unit price including modifiers (add-ons spread across units). */
    val effectiveUnitPrice: BigDecimal
        get() {
            // Add-ons are spread only over a positive quantity, which avoids dividing by zero. A
            // zero or negative quantity shows the base price alone.
            val perUnitAddOns = if (quantity > BigDecimal.ZERO && addOnItems.isNotEmpty()) {
                // DECIMAL128 keeps a non-terminating quotient from throwing. For example, add-ons
                // of 1.00 over quantity 3 give 0.3333…, and a unit price of 2.50 then shows as
                // 2.83.
                addOnTotal.divide(quantity, MathContext.DECIMAL128)
            } else {
                BigDecimal.ZERO
            }
            // Rounding to cents happens once, after the add-on share is added, so the quotient
            // keeps full precision until then.
            return (unitPrice + perUnitAddOns).setScale(2, RoundingMode.HALF_UP)
        }

    /** Net line total: (base unit price × qty + add-ons) − line discount, floored at zero. */
    val lineTotal: BigDecimal
        get() = (unitPrice * quantity + addOnTotal - discount).max(BigDecimal.ZERO)

    /** True when this line carries no modifiers/options and is not open-priced. */
    val isPlain: Boolean
        get() = addOnItems.isEmpty() && varianceCodes.isEmpty() && varianceIds.isEmpty() && !isOpenAmount
}
