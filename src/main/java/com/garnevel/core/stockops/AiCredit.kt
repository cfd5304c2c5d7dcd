/*
 * Renders credit money with a prefix: any-case MYR gets RM, an empty code gets none, and other
 * codes are uppercased and followed by a space.
 */
package com.garnevel.core.stockops

import java.math.BigDecimal
import java.math.RoundingMode

internal fun formatAiCreditMoney(currency: String, amount: BigDecimal): String {
    // HALF_UP to four places turns 1.23456 into 1.2346, and toPlainString avoids exponent form.
    val rendered = amount.setScale(4, RoundingMode.HALF_UP).toPlainString()
    return when (currency.uppercase()) {
        "MYR" -> "RM$rendered"
        "" -> rendered
        else -> "${currency.uppercase()} $rendered"
    }
}
