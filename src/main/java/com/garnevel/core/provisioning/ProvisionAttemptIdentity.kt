package com.garnevel.core.provisioning

import java.net.URI
import java.security.MessageDigest

/**
 * Builds the provision-attempt key: hex SHA-256 over a fixed version prefix, the normalized
 * base URL (scheme + host + port + path) and [code] of the setup code, joined by newlines.
 */
object ProvisionAttemptIdentity {

    /** Compact setup credential: uppercase, alphanumeric only, bounded length. The code CHARS decide
     * the attempt, NEVER the spaces — "ab12!?cd" and "AB12CD" are one code, one identity. */
    fun code(raw: String): String =
        raw.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }.take(32)

    fun of(baseUrl: String, setupCode: String): String {
        val uri = URI(baseUrl.trim().trimEnd('/'))
        val scheme = requireNotNull(uri.scheme).lowercase()
        val host = requireNotNull(uri.host).lowercase()
        // Default ports are dropped so equivalent URLs give the same key
        val port = when {
            scheme == "https" && uri.port == 443 -> -1
            scheme == "http" && uri.port == 80 -> -1
            else -> uri.port
        }
        val path = (uri.rawPath ?: "").trimEnd('/')
        val normalized = URI(scheme, null, host, port, path, null, null).toASCIIString()
        val key = "khaidpos-full-v1\n" + normalized + "\n" + code(setupCode)
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
