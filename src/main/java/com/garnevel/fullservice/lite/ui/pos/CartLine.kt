package com.garnevel.fullservice.lite.ui.pos

import com.garnevel.core.model.AddOnItem
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.util.UUID

/**
 * Single cart entry. Several lines can share the same productId when they
 * differ in addOns/variances.
 *
 * [discountPercent] holds the percent of a %-based line discount and is null
 * otherwise; [discount] always holds the discount amount.
 */
data class CartLine(
    val lineId: UUID,
    val productId: UUID,
    val name: String,
    val quantity: BigDecimal,
    val unitPrice: BigDecimal,
    val discount: BigDecimal = BigDecimal.ZERO,
    val discountPercent: BigDecimal? = null,
    val code: String? = null,
    val description: String? = null,
    val productCategory: String? = null,
    val costPrice: BigDecimal = BigDecimal.ZERO,
    val addOnItems: List<AddOnItem> = emptyList(),
    val varianceCodes: List<String> = emptyList(),
    val varianceIds: List<UUID> = emptyList(),
    val isOpenAmount: Boolean = false,
) {
    /**
     * Add-ons count once per line, not once per unit.
     */
    private val addOnTotal: BigDecimal
        get() {
            var sum = BigDecimal.ZERO
            addOnItems.forEach {
                sum = sum.add(it.quantity.multiply(it.unitPrice))
            }
            return sum
        }

    val effectiveUnitPrice: BigDecimal
        get() {
            // Add-ons are spread over the quantity so the unit price includes them. A zero or
            // negative quantity skips this, which avoids dividing by zero. For example, unitPrice
            // 10, add-ons 3 and quantity 2 give 11.50.
            val addOnUnit = if (quantity.compareTo(BigDecimal.ZERO) > 0 && addOnItems.isNotEmpty()) {
                // DECIMAL128 stops quotients like 1/3 from throwing before the two-place rounding.
                addOnTotal.divide(quantity, MathContext.DECIMAL128)
            } else BigDecimal.ZERO
            return (unitPrice + addOnUnit).setScale(2, RoundingMode.HALF_UP)
        }

    // Never negative, even when the discount exceeds the subtotal.
    val lineTotal: BigDecimal
        get() = ((unitPrice * quantity) + addOnTotal - discount).max(BigDecimal.ZERO)

    fun isPlain(): Boolean = addOnItems.isEmpty() && varianceCodes.isEmpty() && varianceIds.isEmpty() && !isOpenAmount
}
