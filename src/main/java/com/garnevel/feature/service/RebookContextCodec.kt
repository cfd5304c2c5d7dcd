/*
 * Converts a RebookContext to a pipe-separated string with a versioned prefix and back. decode
 * returns null instead of throwing on malformed input. source is not written, so every decoded
 * context gets the default.
 */
package com.garnevel.feature.service

import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID

internal object RebookContextCodec {
    private const val Prefix = "service-rebook-v1"

    fun encode(value: RebookContext): String = listOf(
        Prefix,
        value.previousAppointmentId,
        value.newAppointmentId,
        value.customerId,
        encodeText(value.customerName),
        encodeText(value.customerPhone),
        value.serviceDefinitionId,
        value.productId,
        value.providerId,
    ).joinToString("|")

    fun decode(encoded: String): RebookContext? = runCatching {
        val parts = encoded.split('|')
        // Requires exactly nine parts: the prefix plus eight fields. URL-encoding turns a pipe in
        // a name or phone into %7C, so text cannot add parts.
        require(parts.size == 9 && parts[0] == Prefix)
        RebookContext(
            previousAppointmentId = UUID.fromString(parts[1]),
            newAppointmentId = UUID.fromString(parts[2]),
            customerId = UUID.fromString(parts[3]),
            customerName = decodeText(parts[4]),
            customerPhone = decodeText(parts[5]),
            serviceDefinitionId = UUID.fromString(parts[6]),
            productId = UUID.fromString(parts[7]),
            providerId = UUID.fromString(parts[8]),
        )
    }.getOrNull()

    private fun encodeText(value: String?): String =
        URLEncoder.encode(value.orEmpty(), StandardCharsets.UTF_8)

    /**
     * A null or blank name or phone encodes as empty text and decodes to null.
     */
    private fun decodeText(value: String): String? =
        URLDecoder.decode(value, StandardCharsets.UTF_8).ifBlank { null }
}
