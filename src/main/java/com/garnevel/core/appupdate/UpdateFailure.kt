package com.garnevel.core.appupdate

import com.fasterxml.jackson.core.JsonProcessingException

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException

/**
 * Turns a failure raised while fetching the update manifest into one clear sentence for a
 * cashier on a till -- the host the app was actually talking to, what went wrong, and what to
 * do.
 *
 * Pure and platform-free (no `android.util.Log`, no Android types).
 *
 * Specific exception types are matched before IOException's broad catch-all; ConnectException
 * and SSLException are both IOException subtypes, so ordering decides which message wins.
 */
internal fun describeUpdateFailure(cause: Throwable, manifestUrl: String): String {
    val host = updateHostOf(manifestUrl)
    return when (cause) {
        is UpdateHttpException ->
            cause.message ?: "HTTP ${cause.code} from $host"

        is EmptyUpdateManifestException ->
            cause.message ?: "empty manifest from $host"

        is UnknownHostException ->
            "cannot resolve $host -- no internet, or DNS is blocked here"

        // Must come before the SSLException branch: it is its subtype.
        is SSLHandshakeException ->
            "TLS handshake with $host failed -- check the device date and time"

        is SSLException ->
            "TLS error talking to $host: ${cause.shortText()}"

        is SocketTimeoutException ->
            "$host did not answer in time"

        is ConnectException ->
            "cannot connect to $host"

        is JsonProcessingException ->
            "the update file on $host is not valid JSON"

        is IOException ->
            "network error talking to $host: ${cause.shortText()}"

        else -> "${cause::class.java.simpleName}: ${cause.shortText()}"
    }
}

/**
 * The host part of [manifestUrl], without a scheme, path, query or credentials. Falls back to
 * the raw URL when nothing is left. Pure string work.
 */
internal fun updateHostOf(manifestUrl: String): String {
    val host = manifestUrl
        .substringAfter("://", missingDelimiterValue = manifestUrl)
        .substringBefore('/')
        .substringBefore('?')
        .substringAfter('@') // user:pass@host, if anyone ever embeds them
    return host.ifBlank { manifestUrl }
}

/** A throwable's one-line detail: its own message when it has one, its class name when it does not. */
private fun Throwable.shortText(): String {
    val text = (message ?: this::class.java.simpleName).lineSequence().first().trim()
    return if (text.length <= 120) text else text.take(117) + "..."
}
