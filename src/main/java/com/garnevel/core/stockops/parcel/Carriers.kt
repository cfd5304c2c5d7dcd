package com.garnevel.core.stockops.parcel

// Carrier codes with their display names, and the per-country lists of carriers
// offered in the Receive-flow picker.
object Carriers {
    // Code "other" is the open escape hatch, always listed last.
    const val OTHER = "other"

    private val NAMES: Map<String, String> = mapOf(
        "thaipost" to "Thailand Post",
        "flash" to "Flash Express",
        "kex" to "KEX Express",
        "spx" to "SPX Express",
        "jt" to "J&T Express",
        "ninjavan" to "Ninja Van",
        "best" to "Best Express",
        OTHER to "Other",
    )

    // Each entry is a 2-letter country code mapped to the carriers offered for that
    // country, in hand-picked order.
    private val SELECTABLE: Map<String, List<String>> = mapOf(
        "th" to listOf("thaipost", "flash", "kex", "spx", "jt", "ninjavan", "best", OTHER),
        "my" to listOf("jt", "ninjavan", "best", "spx", "kex", OTHER),
    )
    private const val DEFAULT_COUNTRY = "th"

    // The Receive-flow carrier picker options for a shop country. "Other" is part of
    // every country list; an unknown/missing country falls back to Thailand.
    fun selectable(countryCode: String?): List<CarrierOption> {
        // An unknown country, including casing differences resolved by lowercase(), uses the "th"
        // list. getValue throws if DEFAULT_COUNTRY is ever removed from SELECTABLE.
        val codes = SELECTABLE[countryCode?.lowercase()] ?: SELECTABLE.getValue(DEFAULT_COUNTRY)
        // getValue throws NoSuchElementException unless every code in every SELECTABLE list also
        // has an entry in NAMES.
        return codes.map { CarrierOption(code = it, name = NAMES.getValue(it)) }
    }

    // Display label for a carrier code. Unknown codes fall back to the raw string;
    // a null or blank code gives an empty label.
    fun displayName(code: String?): String {
        if (code.isNullOrBlank()) return ""
        // Only the lookup is lowercased. A miss returns the caller's string unchanged, so "JT"
        // gives "J&T Express" but "DHL" stays "DHL".
        return NAMES[code.lowercase()] ?: code
    }
}
