package com.garnevel.core.litesignup

import java.math.BigDecimal

/** One choice (e.g. "Large") with its price text; an unparsable price counts as zero. */
data class ChoiceOption(val name: String, val priceText: String) {
    /**
     * Parsed again on every read; a null from parsePrice becomes zero, never an error.
     */
    val price: BigDecimal get() = SignUpRules.parsePrice(priceText) ?: BigDecimal.ZERO
}
