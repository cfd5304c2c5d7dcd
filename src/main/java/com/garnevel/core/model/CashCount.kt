/*
 * Rounds cash amounts to the nearest multiple of a step, which is ten cents by default.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.math.RoundingMode

/** Cash rounding helpers. */
object CashCount {
    val STEP: BigDecimal = BigDecimal("0.10")

    fun roundToStep(amount: BigDecimal, step: BigDecimal = STEP): BigDecimal {
        require(step.signum() > 0) { "Cash step must be greater than zero, was $step" }
        // HALF_UP division to zero decimals picks the nearest whole step count, for example 1.25 /
        // 0.10 = 12.5, which rounds to 13 and gives 1.30.
        return amount
            .divide(step, 0, RoundingMode.HALF_UP)
            .multiply(step)
    }
}
