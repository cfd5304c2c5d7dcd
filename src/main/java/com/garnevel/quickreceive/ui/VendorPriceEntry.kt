/*
 * Bounds for vendor price input, and a test that a value fits them.
 */
package com.garnevel.quickreceive.ui

import java.math.BigDecimal

object VendorPriceEntry {
    const val MAX_SCALE = 2
    const val INPUT_LENGTH = 9
    val MAX: BigDecimal = BigDecimal("999999.99")

    /**
     * 1.500 passes because stripping trailing zeros leaves scale 1.
     */
    fun isApplicable(value: BigDecimal): Boolean =
        value > BigDecimal.ZERO &&
            value <= MAX &&
            value.stripTrailingZeros().scale() <= MAX_SCALE
}
