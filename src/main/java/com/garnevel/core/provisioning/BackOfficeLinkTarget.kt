package com.garnevel.core.provisioning

/**
 * The back-office link target derived from the cached sign-in credentials.
 *
 * `toString` deliberately omits `token`.
 */
data class BackOfficeLinkTarget(
    val baseUrl: String,
    val token: String,
    val returnPath: String?,
    /** `baseUrl` trimmed of trailing '/' followed by `returnPath`. */
    val plainUrl: String,
) {
    override fun toString(): String = "BackOfficeLinkTarget(baseUrl=$baseUrl, returnPath=$returnPath)"

    companion object {
        /** Builds the target, or null when there are no credentials, a blank baseUrl, or a blank token. */
        fun of(creds: DeviceCredentials?, returnPath: String): BackOfficeLinkTarget? {
            if (creds == null || creds.baseUrl.isBlank() || creds.token.isBlank()) return null
            // Strips every trailing '/', so "base//" with returnPath "/pos" gives plainUrl
            // "base/pos"; returnPath must bring its own leading '/'.
            val base = creds.baseUrl.trimEnd('/')
            // baseUrl keeps the untrimmed value; only plainUrl uses the trimmed base.
            return BackOfficeLinkTarget(
                baseUrl = creds.baseUrl,
                token = creds.token,
                returnPath = returnPath,
                plainUrl = base + returnPath,
            )
        }
    }
}
