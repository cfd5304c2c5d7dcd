/*
 * Normalises country codes to the two supported markets, TH and MY, and derives the sign-in
 * choices for them. supported is the gate the rest relies on: detect returns its output, and
 * languages and defaultLanguage match only its exact uppercase codes. So callers should feed the
 * result of supported or detect into the language functions.
 */
package com.garnevel.core.nativeauth

internal object MarketRules {
    private val hiddenCodeChannels = setOf("WhatsApp", "Line")

    fun shownCodeChannels(country: String?): List<String> {
        val values = mutableListOf("Email", "Sms", "WhatsApp")
        if (supported(country) == "TH") {
            values += "Line"
        }
        return values.filterNot(hiddenCodeChannels::contains)
    }

    /**
     * Input is trimmed and uppercased first, so " th " gives "TH", while "SG" or null gives null.
     */
    fun supported(value: String?): String? =
        value?.trim()?.uppercase()?.takeIf { it == "TH" || it == "MY" }

    private fun answer(value: String?): String? = value?.trim()?.takeIf(String::isNotEmpty)

    suspend fun detect(
        sim: () -> String?,
        network: () -> String?,
        server: suspend () -> String?,
        region: () -> String?,
    ): String? {
        // The first source that gives a non-blank answer decides; the system region is the last resort.
        answer(sim())?.let { return supported(it) }
        answer(network())?.let { return supported(it) }
        answer(server())?.let { return supported(it) }
        return supported(region())
    }

    fun languages(country: String?): List<String> =
        when (country) {
            "TH" -> listOf("th", "en")
            "MY" -> listOf("ms", "en")
            else -> emptyList()
        }

    fun defaultLanguage(country: String?, preferred: List<String>): String? {
        val allowed = languages(country)
        // Locale tags are reduced to their base language, so for MY with preferred ["fr-FR",
        // "en_GB"] the result is "en". An empty or unmatched list falls back to the first allowed
        // language, and an unsupported country gives null.
        return preferred.asSequence().map(::languageOf).firstOrNull(allowed::contains)
            ?: allowed.firstOrNull()
    }

    private fun languageOf(value: String): String =
        value.replace('_', '-').substringBefore('-').lowercase()
}
