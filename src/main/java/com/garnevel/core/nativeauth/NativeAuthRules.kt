/*
 * Pure checks for the sign-in flow: a PKCE S256 challenge from a verifier, a strict callback URL
 * comparison, and the gate for offering Line.
 */
package com.garnevel.core.nativeauth

import java.net.URI
import java.security.MessageDigest
import java.util.Base64

internal object NativeAuthRules {
    fun challenge(verifier: String): String =
        Base64.getUrlEncoder()
            .withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    /**
     * Any unparsable URL gives false. The query is not compared, so callback parameters are
     * allowed, and an absent port is -1 on both sides.
     */
    fun matchesCallback(actual: String, expected: String): Boolean = runCatching {
        val actualUri = URI(actual)
        val expectedUri = URI(expected)
        actualUri.scheme == "https" &&
            expectedUri.scheme == "https" &&
            actualUri.host == expectedUri.host &&
            actualUri.port == expectedUri.port &&
            actualUri.path == expectedUri.path &&
            actualUri.userInfo == null &&
            actualUri.fragment == null
    }.getOrDefault(false)

    /**
     * The country must already be exactly "TH"; lowercase input is rejected.
     */
    fun showLine(country: String, configured: Boolean): Boolean =
        country == "TH" && configured
}
