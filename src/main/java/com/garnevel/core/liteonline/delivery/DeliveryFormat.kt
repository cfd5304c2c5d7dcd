package com.garnevel.core.liteonline.delivery

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

/**
 * Formatting + tidying of amounts.
 * Word for Baht is ฿.
 */
object DeliveryFormat {

    /** The currency word used on screen. Baht is ฿, ringgit is RM, anything else shows its own code. */
    fun sign(currency: String): String = when (currency.uppercase()) {
        "THB" -> "฿"
        "MYR" -> "RM"
        else -> currency.uppercase()
    }

    /** The amount with its sign and two places, like "฿50.00" or "RM2.50". */
    fun money(amount: BigDecimal, currency: String): String = sign(currency) + fixed(amount)

    /** The bare number for a text box. "50" for a whole number, else up to two places. */
    fun plain(amount: BigDecimal): String {
        val rounded = amount.setScale(2, RoundingMode.HALF_UP)
        // The remainder is zero here, so setScale(0) never needs rounding: 49.999 gives "50", 2.5
        // gives "2.50".
        return if (rounded.remainder(BigDecimal.ONE).signum() == 0) rounded.setScale(0).toPlainString()
        else rounded.toPlainString()
    }

    /** Always shows two places, for the bill line. */
    fun fixed(amount: BigDecimal): String = amount.setScale(2, RoundingMode.HALF_UP).toPlainString()

    /** Strips a pasted amount down to a clean number string: digits and one dot, at most two decimal places and eight characters. */
    fun cleanAmount(text: String): String {
        val out = StringBuilder()
        var seenDot = false
        var digitsAfterDot = 0
        // A comma reads as a dot, so "2,50" becomes "2.50".
        for (c in text.replace(',', '.')) {
            when {
                c.isDigit() -> {
                    // Digits past the second decimal are dropped, not rounded: "3.456" gives
                    // "3.45".
                    if (!seenDot || digitsAfterDot < 2) {
                        out.append(c)
                        if (seenDot) digitsAfterDot++
                    }
                }
                // Later dots, minus signs and other characters are skipped.
                c == '.' && !seenDot -> { out.append(c); seenDot = true }
            }
        }
        val s = out.toString()
        // The length cap comes last and can cut the integer part: "123456789" gives "12345678".
        return s.take(8)
    }

    /** Parses a typed amount into a real number. Blank, a lone dot, a negative or anything unparsable comes back null. */
    fun parseAmount(text: String): BigDecimal? {
        val cleaned = text.trim().replace(',', '.')
        if (cleaned.isEmpty() || cleaned == ".") return null
        // Input like "1.2.3" fails to parse and returns null.
        val value = runCatching { BigDecimal(cleaned) }.getOrNull() ?: return null
        return if (value.signum() < 0) null else value
    }
}
