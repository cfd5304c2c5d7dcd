package com.garnevel.coffee.lite.ui.till

import java.math.BigDecimal

/**
 * UI state for opening the till: the typed float amount and progress flags.
 */
data class OpenTillUiState(
    val amountText: String = "",
    val busy: Boolean = false,
    val done: Boolean = false,
) {
    // Falls back to zero when the typed text is not a number.
    val openingCash: BigDecimal get() = amountText.toBigDecimalOrNull() ?: BigDecimal.ZERO
}
