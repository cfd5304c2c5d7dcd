package com.garnevel.core.data

/**
 * Normalises a telephone to a canonical key so numbers that differ only in formatting collide.
 * Only the numeric form is canonicalised.
 *
 * Algorithm: keep the ASCII digits; if they start with `0`, all leading zeros are stripped;
 * otherwise, for numbers of at least 10 digits, a known country-code prefix is stripped
 * (`62812…` → `812…`). Two telephones with the same digits after this are treated as one contact.
 *
 * Pure (no I/O) and deterministic.
 */
object TelephoneKey {
    // First match wins.
    private val countryCodes = listOf("855", "856", "673", "66", "60", "65", "62", "63", "84", "95", "86")

    fun of(telephone: String?): String {
        // Spaces, `+`, dashes and brackets are dropped. Non-ASCII digits are also dropped rather
        // than converted.
        val digits = telephone.orEmpty().filter { it in '0'..'9' }
        if (digits.isEmpty()) return ""
        // Every leading zero goes, and country codes are not checked afterwards, so `0062812`
        // becomes `62812`.
        if (digits.startsWith('0')) return digits.trimStart('0') // domestic trunk prefix
        if (digits.length >= 10) {
            // The 10-digit minimum keeps short numbers whole: `62812345678` becomes `812345678`,
            // while the 9-digit `628123456` is kept.
            countryCodes.firstOrNull { digits.startsWith(it) }?.let { return digits.substring(it.length) }
        }
        return digits
    }
}
