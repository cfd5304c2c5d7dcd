/*
 * Turns a HeldServiceContext into one prefixed string, and decode rebuilds a context from such a
 * string. encode writes ids and amounts as plain text, URL-encodes free text, and writes each line
 * redemption as four comma-separated values. decode checks the version prefix, splits the rest
 * into key/value tokens and rebuilds each field on its own. Missing, blank or unparsable values
 * become null (or an empty name), and redemption entries that fail any check are skipped rather
 * than failing the whole decode.
 */
package com.garnevel.feature.service

import java.math.BigDecimal
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * Round-trip of [HeldServiceContext] to/from a single string.
 *
 * Text fields are URL-encoded. The line-redemption segment holds a
 * `,`-separated 4-tuple per selection, joined with `;`.
 *
 * Malformed redemption tokens are dropped, and unparsable ids or amounts
 * decode as null.
 */
internal object HeldServiceContextCodec {

    /**
     * Written by encode; decode also accepts the three older prefixes in LEGACY_PREFIXES, so
     * strings carrying them still decode instead of falling back to Empty.
     */
    private const val PREFIX = "service-held-v4"
    private val LEGACY_PREFIXES = listOf("service-held-v1", "service-held-v2", "service-held-v3")

    fun encode(context: HeldServiceContext): String {
        val apt = context.activeAppointmentId?.toString().orEmpty()
        // Each selection becomes lineId,balanceId,operationId,usedSessions; decode drops any entry
        // that does not split back into exactly these four parts.
        val lines = context.lineRedemptions.joinToString(";") { sel ->
            "${sel.lineId},${sel.balanceId},${sel.operationId},${sel.displayedExpectedUsedSessions}"
        }
        return "$PREFIX|t=${orEmpty(context.transactionId)}${orEmpty(context.customerId)}" +
            "${context.customerName.urlEncode()}$apt${context.couponCode.urlEncode()}" +
            "${orEmpty(context.requestedLoyaltyPoints)}${orEmpty(context.tipAmount)}" +
            "${orEmpty(context.tipEmployeeId)}${orEmpty(context.settlesWalletEntryId)}" +
            context.walletResolution.urlEncode() +
            lines
    }

    fun decode(encoded: String?): HeldServiceContext {
        // Null, empty or whitespace-only input yields Empty rather than an error, as does an
        // unknown prefix below.
        if (encoded.isNullOrBlank()) return HeldServiceContext.Empty
        // Accept v4 as well as the legacy prefixes.
        val isPrefix = encoded.startsWith("$PREFIX|") ||
            LEGACY_PREFIXES.any { encoded.startsWith("$it|") }
        if (!isPrefix) return HeldServiceContext.Empty

        // The first token is the version prefix. Each remaining token becomes a key/value pair
        // split at its first '=', and a token without '=' maps to an empty value. With duplicate
        // keys, associate keeps the last one.
        val fields = encoded.split(*charArrayOf()).drop(1) // drop the version token
            .associate { token ->
                val eq = token.indexOf('=')
                if (eq < 0) token to "" else token.substring(0, eq) to token.substring(eq + 1)
            }

        val activeAppointmentId = fields[""].takeUnless { it.isNullOrBlank() }?.toUuidOrNull()
        val redemptions = (fields[""].orEmpty()).split(*charArrayOf()).mapNotNull { segment ->
            val parts = segment.split(',')
            if (parts.size != 4) return@mapNotNull null
            val lineId = parts[0].toUuidOrNull() ?: return@mapNotNull null
            val balanceId = parts[1].toUuidOrNull() ?: return@mapNotNull null
            val opId = parts[2].toUuidOrNull() ?: return@mapNotNull null
            // Session counts must parse as non-negative Ints; for example "-1" or "2.5" drops the
            // whole entry.
            val used = parts[3].toIntOrNull()?.takeIf { it >= 0 } ?: return@mapNotNull null
            HeldLineRedemption(lineId, balanceId, opId, used)
        }
        val transactionId = fields[""].takeUnless { it.isNullOrBlank() }?.toUuidOrNull()
        val customerId = fields[""].takeUnless { it.isNullOrBlank() }?.toUuidOrNull()
        // A blank or missing name decodes as "", matching the data class default, while the other
        // blank text fields decode as null.
        val customerName = fields[""]?.takeUnless { it.isBlank() }?.urlDecode().orEmpty()
        val couponCode = fields[""]?.takeUnless { it.isBlank() }?.urlDecode()
        val loyaltyPoints = fields[""]?.takeUnless { it.isBlank() }?.toBigDecimalOrNull()
        // Zero or negative tips decode as null, so a stored "0" restores as no tip; the loyalty
        // points above keep any parsed value, zero included.
        val tipAmount = fields[""]?.takeUnless { it.isBlank() }?.toBigDecimalOrNull()?.takeIf { it > BigDecimal.ZERO }
        val tipEmployeeId = fields[""].takeUnless { it.isNullOrBlank() }?.toUuidOrNull()
        val settlesWalletEntryId = fields[""].takeUnless { it.isNullOrBlank() }?.toUuidOrNull()
        val walletResolution = fields[""]?.takeUnless { it.isBlank() }?.urlDecode()
        return HeldServiceContext(
            activeAppointmentId = activeAppointmentId,
            lineRedemptions = redemptions,
            transactionId = transactionId,
            customerId = customerId,
            customerName = customerName,
            couponCode = couponCode,
            requestedLoyaltyPoints = loyaltyPoints,
            tipAmount = tipAmount,
            tipEmployeeId = tipEmployeeId,
            settlesWalletEntryId = settlesWalletEntryId,
            walletResolution = walletResolution,
        )
    }

    private fun orEmpty(value: UUID?): String = value?.toString().orEmpty()
    /**
     * toPlainString avoids exponent notation, so a value of 100 is written as "100" and not
     * "1E+2".
     */
    private fun orEmpty(value: BigDecimal?): String = value?.toPlainString().orEmpty()
    /**
     * A null string encodes as empty text, the same as "".
     */
    private fun String?.urlEncode(): String = URLEncoder.encode(this ?: "", StandardCharsets.UTF_8)
    private fun String.urlDecode(): String = URLDecoder.decode(this, StandardCharsets.UTF_8)

    /**
     * Any string that UUID.fromString rejects by throwing becomes null instead.
     */
    private fun String.toUuidOrNull(): UUID? = runCatching { UUID.fromString(this) }.getOrNull()
}
