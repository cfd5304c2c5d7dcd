package com.garnevel.core.setupui.launch

/** Result of parsing a possible launch deep link. */
sealed interface LaunchLinkParse {
    /** Redeem [code] against [baseUrl]; optionally pre-bind to [tenantHint] and [deviceHint]. */
    data class Ok(
        val baseUrl: String,
        val code: String,
        val tenantHint: String? = null,
        val deviceHint: String? = null,
    ) : LaunchLinkParse

    /** Not a well-formed launch URL (or its code is missing/invalid). */
    data object Invalid : LaunchLinkParse

    /** A web base we will not target (scheme/host/port/userinfo disallowed). */
    data object Insecure : LaunchLinkParse
}
