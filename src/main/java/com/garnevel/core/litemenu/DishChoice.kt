package com.garnevel.core.litemenu

import java.math.BigDecimal

/**
 * One option in a choice group: a named add-on and the surcharge text as typed.
 */
data class DishChoice(val name: String, val priceText: String = "") {

    /** The surcharge; a price that doesn't parse or is negative reads as zero. */
    val price: BigDecimal get() = DishForm.parsePrice(priceText)
        ?.takeIf { it.signum() >= 0 }
        ?: BigDecimal.ZERO
}
