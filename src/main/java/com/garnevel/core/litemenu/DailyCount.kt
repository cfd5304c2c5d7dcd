package com.garnevel.core.litemenu

internal object DailyCount {

    /** Maximum number of digits kept by [clean]. */
    const val MAX_DIGITS = 4

    /**
     * Strips any character other than the ASCII digits and caps the length at [MAX_DIGITS]. Leading
     * zeros are removed; a value of only zeros becomes "0".
     */
    fun clean(text: String): String {
        // The cap applies before zeros are trimmed, so "00042" becomes "0004", then "4". The
        // largest result, 9999, fits an Int.
        val digits = text.filter { it in '0'..'9' }.take(MAX_DIGITS)
        if (digits.isEmpty()) return ""
        val withoutLeadingZeros = digits.trimStart('0')
        return if (withoutLeadingZeros.isEmpty()) "0" else withoutLeadingZeros
    }

    /** Parses the cleaned value into an int, or null when empty. */
    fun parse(text: String): Int? = clean(text).ifEmpty { null }?.toInt()
}
