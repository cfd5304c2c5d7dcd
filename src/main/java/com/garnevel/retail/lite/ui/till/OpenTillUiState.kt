/*
 * Holds typed opening-cash text and busy/done progress flags.
 */
package com.garnevel.retail.lite.ui.till

import java.math.BigDecimal

data class OpenTillUiState(
    val amountText: String = "",
    val busy: Boolean = false,
    val done: Boolean = false,
) {
    /**
     * Empty or unparseable text counts as zero instead of failing.
     */
    val openingCash: BigDecimal get() = amountText.toBigDecimalOrNull() ?: BigDecimal.ZERO
}
