package com.garnevel.core.i18n

enum class AppLanguage(val tag: String, val englishName: String, val nativeName: String) {
    English("en", "English", "English"),
    Thai("th", "Thai", "ไทย"),
    /**
     * Tags stay lowercase primary subtags, as fromCultureOrNull compares against a lowercased
     * subtag.
     */
    Malay("ms", "Malay", "Bahasa Melayu");

    companion object {
        /**
         * Resolve the language for a stored [tag]. An absent or unknown [tag] falls back
         * to English, so callers always get a non-null [AppLanguage].
         */
        fun fromTag(tag: String?): AppLanguage = entries.firstOrNull { it.tag == tag } ?: English

        /**
         * Resolve a language from a culture string ("th-TH", "ms-MY", "en-US"):
         * match the primary language subtag, else English.
         */
        fun fromCulture(culture: String?): AppLanguage = fromCultureOrNull(culture) ?: English

        /**
         * Like [fromCulture], but null for an unparseable or unknown culture instead of English.
         */
        fun fromCultureOrNull(culture: String?): AppLanguage? {
            // Only the text before the first '-' counts, trimmed and lowercased: " TH-th" gives
            // "th". Null or blank yields null.
            val primary = culture?.trim()?.substringBefore('-')?.lowercase()
            if (primary.isNullOrEmpty()) return null
            return entries.firstOrNull { it.tag == primary }
        }
    }
}
