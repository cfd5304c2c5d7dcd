/*
 * Describes a named option priced from its text, or zero when included or unparseable.
 */
package com.garnevel.core.litechoices

import java.math.BigDecimal

data class SharedOption(
    val name: String,
    val priceText: String = "",
    val included: Boolean = false,
) {
    val price: BigDecimal
        get() = if (included) BigDecimal.ZERO else SharedChoices.parsePrice(priceText) ?: BigDecimal.ZERO
}
