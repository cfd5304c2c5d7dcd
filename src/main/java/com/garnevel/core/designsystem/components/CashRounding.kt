/*
 * Holds the list of cash-rounding denominations; the default uses 1, 10, 50 and 100, parsed from
 * strings into BigDecimal.
 */
package com.garnevel.core.designsystem.components

import java.math.BigDecimal

/** Denominations used for cash rounding. */
data class CashRounding(val steps: List<BigDecimal>) {
  companion object {
    val default = CashRounding(steps("1", "10", "50", "100"))

    internal fun steps(vararg values: String): List<BigDecimal> = values.map { BigDecimal(it) }
  }
}
