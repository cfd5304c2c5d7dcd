package com.garnevel.core.litehost

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * "Pindahkan data" link: `khaid-lite://move?code=…` carries a move code, plus the optional source
 * package, shop and device, from one Khaid Lite app to another.
 */
object MoveLink {
    const val SCHEME = "khaid-lite"
    const val HOST = "move"

    /** The parsed contents of a move link. */
    data class Move(
        val code: String,
        val fromPackage: String?,
        val shop: String? = null,
        val device: String? = null,
    )

    /**
     * Parses `khaid-lite://move?code=…&from=…` case-insensitively on scheme/host. Returns null for
     * anything that isn't exactly a move link (a `khaid-lite://moveX` host, a wrong scheme, or a
     * link with no non-blank code).
     */
    fun parse(link: String?): Move? {
        if (link == null) return null
        val s = link.trim()
        if (!s.startsWith("$SCHEME://$HOST", ignoreCase = true)) return null
        val rest = s.substring("$SCHEME://$HOST".length).trimStart(*charArrayOf())
        if (rest.isNotEmpty() && !rest.startsWith("?")) return null
        val query = rest.removePrefix("?")
        val params = query.split('&').filter { it.isNotEmpty() }.associate {
            val eq = it.indexOf('=')
            if (eq < 0) it to "" else it.substring(0, eq) to decode(it.substring(eq + 1))
        }
        val code = params["code"]?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return Move(
            code = code,
            fromPackage = params["from"]?.trim()?.takeIf { it.isNotEmpty() },
            shop = params["shop"]?.trim()?.takeIf { it.isNotEmpty() },
            device = params["device"]?.trim()?.takeIf { it.isNotEmpty() },
        )
    }

    /**
     * Builds a move link. Values are URL-encoded, with spaces as `%20`, so a shop/device name with
     * spaces survives [parse]'s decode.
     */
    @Throws(UnsupportedEncodingException::class)
    fun build(code: String, fromPackage: String? = null, shop: String? = null, device: String? = null): String {
        fun enc(v: String) = URLEncoder.encode(v, "UTF-8").replace("+", "%20")
        return buildString {
            append(SCHEME).append("://").append(HOST)
            append("?code=").append(enc(code))
            if (fromPackage != null) append("&from=").append(enc(fromPackage))
            if (shop != null) append("&shop=").append(enc(shop))
            if (device != null) append("&device=").append(enc(device))
        }
    }

    // Falls back to the raw value when it isn't valid percent-encoding.
    private fun decode(value: String): String =
        runCatching { URLDecoder.decode(value, "UTF-8") }.getOrDefault(value)
}
