/*
 * Carries an on flag, a BigDecimal amount, and lunch and dinner flags that both default to true.
 */
package com.garnevel.core.liteonline.delivery

import java.math.BigDecimal

data class PeakChoice(
    val on: Boolean,
    val amount: BigDecimal,
    val lunch: Boolean = true,
    val dinner: Boolean = true,
)
