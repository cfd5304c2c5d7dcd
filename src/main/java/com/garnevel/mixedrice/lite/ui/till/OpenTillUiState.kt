package com.garnevel.mixedrice.lite.ui.till

import java.math.BigDecimal

/** State for the Open Till screen. */
data class OpenTillUiState(
    val amountText: String = "",                // opening float as typed
    val busy: Boolean = false,
    val done: Boolean = false,                  // set once the till has been opened
) {
    /**
     * Empty or unparsable text, such as "" or ".", counts as zero.
     */
    val openingCash: BigDecimal
        get() = amountText.toBigDecimalOrNull() ?: BigDecimal.ZERO
}
