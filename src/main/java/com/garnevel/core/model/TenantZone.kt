package com.garnevel.core.model

import java.time.ZoneId

/**
 * Resolves a tenant's business time zone.
 *
 * Fallback precedence: the store's own `TimeZoneId` → a best-effort map from the
 * ISO-3166 country code → `null` when both sources are unknown.
 */
object TenantZone {
    /**
     * A blank or unparseable store TimeZoneId falls through to the country map; it does not yield
     * null.
     */
    fun of(store: Store?, activeCountryCode: String?): ZoneId? =
        parse(store?.timeZoneId) ?: forCountry(activeCountryCode)

    // ISO-3166 alpha-2 → single canonical IANA zone. Best-effort by design; the
    // store-level TimeZoneId override exists for anyone it misses.
    fun forCountry(code: String?): ZoneId? = when (code?.trim()?.uppercase()) {
        "TH" -> parse("Asia/Bangkok")
        "SG" -> parse("Asia/Singapore")
        "MY" -> parse("Asia/Kuala_Lumpur")
        "BN" -> parse("Asia/Brunei")
        "PH" -> parse("Asia/Manila")
        "VN" -> parse("Asia/Ho_Chi_Minh")
        "CN" -> parse("Asia/Shanghai")
        "KR" -> parse("Asia/Seoul")
        "JP" -> parse("Asia/Tokyo")
        "IN" -> parse("Asia/Kolkata")
        "LA" -> parse("Asia/Vientiane")
        "KH" -> parse("Asia/Phnom_Penh")
        "MM" -> parse("Asia/Yangon")
        "GB" -> parse("Europe/London")
        else -> null
    }

    /**
     * An invalid zone id yields null instead of throwing, so a bad stored value cannot fail
     * resolution.
     */
    private fun parse(id: String?): ZoneId? =
        id?.takeIf { it.isNotBlank() }
            ?.runCatching { ZoneId.of(this) }
            ?.getOrNull()
}
