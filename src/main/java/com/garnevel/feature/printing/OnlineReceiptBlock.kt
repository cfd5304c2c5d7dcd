package com.garnevel.feature.printing

/**
 * The online-payment block of an Invoice/Bill print.
 * `rows` come preformatted and in display order as label/value pairs;
 * print code formats nothing.
 *
 * [grouped] splits a reference longer than 8 characters (after an optional
 * short prefix ending in '-') into groups of 8, unless it already contains
 * whitespace.
 */
data class OnlineReceiptBlock(
    val rows: List<Pair<String, String>>,
    val supportLabel: String = "",
    val supportRef: String? = null
) {
    companion object {
        fun grouped(ref: String): String {
            val trimmed = ref.trim()
            val dash = trimmed.indexOf('-')
            // Only a dash at index 1..5 starts a prefix; a leading or later dash stays in the
            // digits.
            val prefix = if (dash in 1..5) trimmed.substring(0, dash + 1) else ""
            val digits = trimmed.substring(prefix.length)
            if (digits.length <= 8) return trimmed
            if (digits.any { it.isWhitespace() }) return trimmed
            // Example: "TX-1234567890" becomes "TX-12345678 90".
            return prefix + digits.chunked(8).joinToString(" ")
        }
    }
}
