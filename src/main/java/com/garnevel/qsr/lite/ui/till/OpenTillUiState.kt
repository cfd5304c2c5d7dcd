package com.garnevel.qsr.lite.ui.till

import java.math.BigDecimal

/** Open-till UI state. [openingCash] is the entered float (keypad digits). */
data class OpenTillUiState(
    val amountText: String = "",
    val busy: Boolean = false,
    val done: Boolean = false,
) {
    /**
     * Empty or unparseable text reads as zero, so "" gives 0.
     */
    val openingCash: BigDecimal get() = amountText.toBigDecimalOrNull() ?: BigDecimal.ZERO
}
