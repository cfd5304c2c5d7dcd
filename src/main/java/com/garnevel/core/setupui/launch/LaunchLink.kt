package com.garnevel.core.setupui.launch

import com.garnevel.core.designsystem.components.SetupCodeFormat
import java.net.URI
import java.net.URLDecoder

/**
 * Pure parser for a [SCHEME]://[HOST] provisioning deep link, producing the base URL, setup code
 * and optional hints the app needs to pre-fill setup-code entry. It has no Android/Compose
 * dependency and is unit-testable on its own.
 *
 * Scheme and host are matched case-insensitively; query parameters may come in any order and
 * unknown ones are ignored.
 *
 * Security: the base must be one of [KHAID_HOSTS] over `https` with no explicit port, the
 * currently-configured server, or a local/private host when cleartext is allowed. Other `http(s)`
 * bases are reported as [LaunchLinkParse.Insecure]; non-web schemes are [LaunchLinkParse.Invalid].
 */
object LaunchLink {

    /** The custom scheme the app registers. */
    const val SCHEME = "khaid"

    /** The single action host under the [SCHEME]. */
    const val HOST = "launch"

    /** Hosts trusted as the product's own servers when reached over `https` on the default port. */
    val KHAID_HOSTS = setOf("", "", "")

    /**
     * Parse [raw] (a deep link URL). [defaultServerUrl] is the build default (used when the link
     * carries no server), [allowCleartext] mirrors the build's local-HTTP allowance, and
     * [currentServerUrl] is the already-saved connection whose own origin needs no extra allowlisting.
     */
    fun parse(
        raw: String?,
        defaultServerUrl: String,
        allowCleartext: Boolean,
        currentServerUrl: String? = null,
    ): LaunchLinkParse {
        val uri = runCatching { URI(raw.orEmpty().trim()) }.getOrNull() ?: return LaunchLinkParse.Invalid
        if (!uri.scheme.equals(SCHEME, ignoreCase = true) || !uri.host.equals(HOST, ignoreCase = true)) {
            return LaunchLinkParse.Invalid
        }
        val params = queryParams(uri.rawQuery)
        // code is required → normalize; a missing/blank code is invalid.
        val code = params["code"]?.let(SetupCodeFormat::normalize)?.takeIf { it.isNotEmpty() }
            ?: return LaunchLinkParse.Invalid

        fun ok(base: String): LaunchLinkParse.Ok = LaunchLinkParse.Ok(
            baseUrl = base,
            code = code,
            tenantHint = params["tenant"]?.trim()?.takeIf { it.isNotEmpty() },
            deviceHint = params["device"]?.trim()?.takeIf { it.isNotEmpty() },
        )

        val rawServer = params["server"]?.trim()?.takeIf { it.isNotEmpty() }
        if (rawServer == null) {
            val def = server(defaultServerUrl) ?: return LaunchLinkParse.Invalid
            // Without an explicit base, the default is used only under the security mode the build
            // already allows.
            if (def.scheme == "http" && !allowCleartext) return LaunchLinkParse.Insecure
            return ok(def.base)
        }

        val target = server(rawServer) ?: return if (isWebUrl(rawServer)) {
            LaunchLinkParse.Insecure // a web URL with userinfo or an unusable host.
        } else {
            LaunchLinkParse.Invalid // not a web URL at all (javascript:, data:, …).
        }
        if (!isAllowedServer(target, server(currentServerUrl), allowCleartext)) {
            return LaunchLinkParse.Insecure
        }
        return ok(target.base)
    }

    // ---- Internals ----------------------------------------------------------------------------

    data class Server(val scheme: String, val host: String, val port: Int) {
        // Canonical default port for the web scheme (used only to *compare*; the base omits it
        // unless an explicit port was given).
        val effectivePort: Int get() = if (port != -1) port else if (scheme == "https") 443 else 80
        val base: String get() {
            val h = if (host.contains(':')) "[$host]" else host
            return "$scheme://$h${if (port != -1) ":$port" else ""}"
        }
    }

    /** Parses [url] as an allowed-shape `http(s)` server, or null when it isn't one we may target. */
    internal fun server(url: String?): Server? {
        val uri = runCatching { URI(url.orEmpty().trim()) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme != "http" && scheme != "https") return null
        if (uri.rawUserInfo != null) return null // no credentials smuggled into the target
        val host = uri.host?.lowercase()?.trim('[', ']') ?: return null
        if (host.isEmpty()) return null
        return Server(scheme, host, uri.port)
    }

    private fun isWebUrl(url: String): Boolean =
        url.startsWith("https://", ignoreCase = true) || url.startsWith("http://", ignoreCase = true)

    /**
     * Security allowlist. A target is allowed when it is:
     *  1. a trusted product host — `https`, **no explicit port**, host in [KHAID_HOSTS], or
     *  2. the **same absolute origin** as the configured server (same scheme + host + effective
     *     port).
     * Local / private-network hosts are allowed only with [allowCleartext]. Everything else is
     * blocked before setup-code redemption.
     */
    internal fun isAllowedServer(target: Server, current: Server?, allowCleartext: Boolean): Boolean {
        if (target.scheme == "https" && target.port == -1 && target.host in KHAID_HOSTS) return true
        if (
            current != null &&
            target.scheme == current.scheme &&
            target.host == current.host &&
            target.effectivePort == current.effectivePort
        ) {
            return true
        }
        return allowCleartext && isLocalOrPrivate(target.host)
    }

    /** localhost / *.local / RFC1918 / CGNAT IPv4 ranges. Conservative: only these local hosts. */
    private fun isLocalOrPrivate(host: String): Boolean {
        if (host == "localhost" || host == "" || host.endsWith(".local")) return true
        val parts = host.split('.')
        if (parts.size != 4) return false
        val octets = parts.map { p ->
            if (p.isEmpty() || p.length > 3 || !p.all(Char::isDigit)) return false
            p.toInt()
        }
        if (octets.any { it > 255 }) return false
        return when {
            octets[0] == 10 -> true // 10.0.0.0/8
            octets[0] == 172 && octets[1] in 16..31 -> true // 172.16.0.0/12
            octets[0] == 192 && octets[1] == 168 -> true // 192.168.0.0/16
            octets[0] == 100 && octets[1] in 64..127 -> true // 100.64.0.0/10 (CGNAT)
            else -> false
        }
    }

    /** Splits a raw query into a decoded, lowercase-keyed map (first occurrence of a key wins). */
    private fun queryParams(rawQuery: String?): Map<String, String> {
        val out = linkedMapOf<String, String>()
        for (pair in rawQuery.orEmpty().split('&')) {
            val eq = pair.indexOf('=')
            if (eq <= 0) continue
            val key = decode(pair.substring(0, eq)).lowercase()
            if (key !in out) out[key] = decode(pair.substring(eq + 1))
        }
        return out
    }

    private fun decode(value: String): String =
        runCatching { URLDecoder.decode(value, "UTF-8") }.getOrDefault(value)
}
