package com.garnevel.feature.checkout

import com.garnevel.core.model.ProductAccountingClass
import java.math.BigDecimal
import java.util.UUID

/** Línea lógica de venta. */
data class CouponLine(
    val productId: UUID,
    val category: String?,
    val unitPrice: BigDecimal,
    val quantity: BigDecimal,
    /** Descuento manual/línea ya aplicado antes de cupón. */
    val lineDiscount: BigDecimal = BigDecimal.ZERO,
    val isGift: Boolean = false,
    /**
     * Clase de la línea: las PassThrough no son elegibles para promociones.
     */
    val accountingClass: ProductAccountingClass? = null
) {
    /**
     * Floored at zero, so a negative price or quantity adds nothing. Example: 2.50 × 3 = 7.50;
     * 2.50 × -1 = 0.
     */
    val subtotalBeforeDiscount: BigDecimal get() = (unitPrice * quantity).max(BigDecimal.ZERO)

    /**
     * A null accountingClass counts as eligible; only gifts and PassThrough lines are excluded.
     */
    val isPromotionEligible: Boolean
        get() = !isGift && accountingClass != ProductAccountingClass.PassThrough
}
