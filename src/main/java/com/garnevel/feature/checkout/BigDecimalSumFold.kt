/*
 * Adds the accumulator and the next BigDecimal value, for use as a fold step when summing.
 */
package com.garnevel.feature.checkout

import java.math.BigDecimal

internal object BigDecimalSumFold : (BigDecimal, BigDecimal) -> BigDecimal {
    override fun invoke(acc: BigDecimal, value: BigDecimal): BigDecimal = acc.add(value)
}
