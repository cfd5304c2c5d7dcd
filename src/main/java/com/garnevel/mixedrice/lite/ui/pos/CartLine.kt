package com.garnevel.mixedrice.lite.ui.pos

import com.garnevel.core.model.AddOnItem
import java.math.BigDecimal
import java.math.MathContext
import java.util.UUID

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
    /**
     * Portion / serving-size multiplier. 1 = standard plate, 2 = doubled serving,
     * 0.5 = half plate, etc. Multiplied into [unitPrice] and the qty for the line total.
     */
    val portionMultiplier: BigDecimal = BigDecimal.ONE,
    /** Human label for the portion choice, e.g. "Full Tray", "Half Tray (½)". */
    val portionLabel: String? = null,
    /** True when this line represents a user-entered arbitrary amount. */
    val isOpenAmount: Boolean = false,
) {
    /** Sum of (addon.quantity × addon.unitPrice) across all attached add-ons. */
    private val addOnTotal: BigDecimal
        get() = addOnItems.fold(BigDecimal.ZERO) { acc, a -> acc + (a.quantity * a.unitPrice) }

    /** Portion multiplier normalised — a non-positive value falls back to 1. */
    private val effectivePortion: BigDecimal
        get() = if (portionMultiplier > BigDecimal.ZERO) portionMultiplier else BigDecimal.ONE

    /**
     * Effective per-unit price: (plate unit price × portion multiplier) + add-on total ÷ qty,
     * rounded half-up to 2 decimals.
     */
    val effectiveUnitPrice: BigDecimal
        get() {
            val plate = unitPrice.multiply(effectivePortion)
            // Zero or negative quantity skips the division, so add-ons drop out of the unit price.
            // DECIMAL128 stops a non-terminating quotient such as 1.00 ÷ 3 from throwing.
            val perUnitAddOns = if (quantity > BigDecimal.ZERO && addOnItems.isNotEmpty())
                addOnTotal.divide(quantity, MathContext.DECIMAL128) else BigDecimal.ZERO
            // Rounding happens per unit, so this times quantity can differ from lineTotal. For
            // example, 0.33 × 3 = 0.99, not 1.00.
            return (plate + perUnitAddOns).setScale(2, java.math.RoundingMode.HALF_UP)
        }

    /**
     * Add-ons are added once per line, not per unit. Only the flat discount is subtracted, and the
     * result is not rounded and never goes below zero. Example: 5.00 × 2 × 0.5 + 1.50 add-ons =
     * 6.50.
     */
    val lineTotal: BigDecimal get() = (unitPrice * quantity * effectivePortion + addOnTotal).minus(discount).max(BigDecimal.ZERO)

    /** True when the line has no add-ons, no variances, no portion label and is not an open amount. */
    val isPlain: Boolean get() = addOnItems.isEmpty() && varianceCodes.isEmpty() && portionLabel == null && !isOpenAmount
}
