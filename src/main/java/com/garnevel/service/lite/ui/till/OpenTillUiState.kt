/*
 * Holds the typed opening amount plus the busy and done flags.
 */
package com.garnevel.service.lite.ui.till

import java.math.BigDecimal

data class OpenTillUiState(
    val amountText: String = "",
    val busy: Boolean = false,
    val done: Boolean = false,
) {
    /**
     * Empty or unparseable text yields zero.
     */
    val openingCash: BigDecimal get() = amountText.toBigDecimalOrNull() ?: BigDecimal.ZERO
}
