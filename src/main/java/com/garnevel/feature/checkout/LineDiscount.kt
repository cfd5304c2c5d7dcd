package com.garnevel.feature.checkout

import java.math.BigDecimal
import java.math.MathContext

/**
 * Converts a per-line discount entered as a percentage or as an amount into the absolute
 * amount to store on the line.
 */
object LineDiscount {
    private val HUNDRED = BigDecimal("100")

    /**
     * @param quantity the line quantity used as the base for a percentage.
     * @param unitPrice the line's before-discount unit price.
     * @param input the value as typed (a percentage when [isPercent], otherwise an absolute amount).
     * @param isPercent whether [input] is a percentage of `quantity * unitPrice`.
     * @return the absolute discount amount.
     */
    fun resolve(
        quantity: BigDecimal,
        unitPrice: BigDecimal,
        input: BigDecimal,
        isPercent: Boolean,
    ): BigDecimal =
        if (isPercent) {
            // For example, quantity 2 at 12.50 with 10% gives 2.500. The input is not clamped, so
            // 150% exceeds the line.
            quantity * unitPrice * input.divide(HUNDRED, MathContext.DECIMAL128)
        } else {
            // The typed amount is returned as is, with no cap against the line total.
            input
        }
}
