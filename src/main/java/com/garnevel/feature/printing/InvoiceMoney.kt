package com.garnevel.feature.printing

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Turns money amounts into printed text: two decimal places, rounded half-up.
 */
object InvoiceMoney {

    /**
     * An amount at the scale it is printed at, so the figure a line shows and
     * the sum of the figures above it agree.
     */
    fun round(value: BigDecimal): BigDecimal = value.setScale(2, RoundingMode.HALF_UP)

    /** [round] as a printable figure. */
    fun format(value: BigDecimal): String = round(value).toPlainString()

    /**
     * The sum of the amounts, each rounded as it is printed, so a subtotal equals
     * the sum of the printed rows rather than of the unrounded amounts.
     */
    fun sumRounded(values: List<BigDecimal>): BigDecimal =
        values.fold(BigDecimal.ZERO) { subtotal, value -> subtotal.add(round(value)) }
}
