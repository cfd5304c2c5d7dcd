/*
 * Adds two BigDecimal values, for use as a fold or reduce step when totalling.
 */
package com.garnevel.feature.checkout

import java.math.BigDecimal

internal object BigDecimalSum : (BigDecimal, BigDecimal) -> BigDecimal {
    override fun invoke(accumulator: BigDecimal, value: BigDecimal): BigDecimal = accumulator.add(value)
}
