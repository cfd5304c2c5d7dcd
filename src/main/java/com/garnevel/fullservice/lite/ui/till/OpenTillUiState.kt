package com.garnevel.fullservice.lite.ui.till

import java.math.BigDecimal

import kotlin.text.toBigDecimalOrNull

data class OpenTillUiState(
    val amountText: String = "",
    val busy: Boolean = false,
    /** Set once the till is open; the screen then calls onOpened. */
    val done: Boolean = false,
) {
    /**
     * Empty or unparsable text counts as zero, e.g. "" gives 0 and "12.50" gives 12.50.
     */
    val openingCash: BigDecimal get() = amountText.toBigDecimalOrNull() ?: BigDecimal.ZERO
}
