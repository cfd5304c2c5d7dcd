package com.garnevel.core.posui.settings

/**
 * The shop's country snapshot.
 *
 * Mirrors the DTO returned by `GET /api/lite/shop/country`.
 *  * [country] / [currency] — the shop's current values.
 *  * [pinCountry] — the country tied to the owner PIN (may be null).
 *  * [mismatch] — the mismatch flag reported by the backend.
 *
 * [offerFix] decides whether the blocking Shop Country screen should be shown:
 * [mismatch] must be set, [pinCountry] must be in [SUPPORTED] AND differ
 * (ignoring case) from [country].
 */
data class ShopCountryStatus(
    val country: String?,
    val currency: String?,
    val pinCountry: String?,
    val mismatch: Boolean,
) {
    /** True when the blocking fix screen should be shown. */
    val offerFix: Boolean
        get() = mismatch && pinCountry in SUPPORTED && !pinCountry.equals(country, true)

    companion object {
        /** Countries a fix may target. */
        val SUPPORTED: Set<String> = setOf("MY", "TH")
    }
}
