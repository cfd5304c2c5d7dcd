package com.garnevel.feature.printing

import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.OffsetDateTime
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Mints the token for the e-invoice link on a receipt.
 *
 * The token is `<exp hex>.<sig>`: the expiry in Unix seconds as lowercase hex,
 * and an HMAC-SHA-256 over the canonical signing string, truncated to 128 bits
 * and encoded as unpadded Base64URL.
 *
 * There is no verifying half here.
 */
object MyInvoisReceiptToken {

    /** Default lifetime of a minted token: 60 days. */
    val DEFAULT_LIFETIME: Duration = Duration.ofDays(60)

    /** Separates the expiry from the signature in the token. */
    private const val WIRE_SEPARATOR = '.'

    /** Field separator of the canonical signing string; no field contains it. */
    private const val FIELD_SEPARATOR = '|'

    private const val PURPOSE = "garnevel-einvoice-v1"

    /** The 256-bit HMAC tag is truncated to 128 bits. */
    private const val SIGNATURE_BYTES = 16

    private const val ALGORITHM = "HmacSHA256"
    private const val BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
    private const val BASE64_URL = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

    /**
     * Mints the `<exp hex>.<sig>` token for [receiptId] in [storeId], valid until [expires].
     *
     * Returns null when [secretBase64] is missing, blank or not valid padded Base64.
     */
    fun mint(secretBase64: String?, storeId: UUID, receiptId: UUID, expires: OffsetDateTime): String? {
        val key = decodeSecret(secretBase64) ?: return null
        val exp = formatExpiry(expires.toEpochSecond())
        val sig = sign(key, canonicalSigningString(storeId, receiptId, exp))
        return "$exp$WIRE_SEPARATOR$sig"
    }

    /**
     * Builds the exact string that is signed.
     *
     * Only lowercase hex appears in it besides the purpose and separators.
     */
    fun canonicalSigningString(storeId: UUID, receiptId: UUID, expiresUnixSeconds: Long): String =
        canonicalSigningString(storeId, receiptId, formatExpiry(expiresUnixSeconds))

    /**
     * Every field is lowercase hex or the fixed purpose, none containing '|', so joining them
     * cannot make two different inputs give the same string.
     */
    private fun canonicalSigningString(storeId: UUID, receiptId: UUID, expiryText: String): String =
        listOf(PURPOSE, storeId.hex(), receiptId.hex(), expiryText)
            .joinToString(FIELD_SEPARATOR.toString())

    /** Lowercase, dash-less hex — 32 characters. */
    private fun UUID.hex(): String = toString().replace("-", "")

    /**
     * 255 becomes "ff"; the same text goes into both the signing string and the token, so the
     * signed expiry is exactly the one sent.
     */
    private fun formatExpiry(unixSeconds: Long): String =
        java.lang.Long.toHexString(unixSeconds)

    /** HMAC-SHA-256 over the UTF-8 signing string, truncated to 16 bytes, Base64URL unpadded. */
    private fun sign(key: ByteArray, canonical: String): String {
        val mac = Mac.getInstance(ALGORITHM)
        mac.init(SecretKeySpec(key, ALGORITHM))
        val tag = mac.doFinal(canonical.toByteArray(Charsets.UTF_8))
        // copyOf keeps the first 16 of the 32 tag bytes.
        return base64UrlUnpadded(tag.copyOf(SIGNATURE_BYTES))
    }

    /**
     * Decodes the secret as standard padded Base64, ignoring spaces, tabs and line
     * breaks. Returns null for a blank or malformed secret, or one that decodes to
     * no bytes.
     */
    private fun decodeSecret(secret: String?): ByteArray? {
        if (secret.isNullOrBlank()) return null
        val encoded = buildString {
            for (index in secret.indices) {
                val char = secret[index]
                if (char != ' ' && char != '\t' && char != '\r' && char != '\n') append(char)
            }
        }
        // Only padded Base64 is accepted, so length must be a multiple of four.
        if (encoded.length % 4 != 0) return null
        val body = encoded.trimEnd('=')
        // A valid final group has at most two '=' characters.
        if (encoded.length - body.length > 2) return null

        val out = ByteArrayOutputStream(body.length * 3 / 4)
        var buffer = 0
        var bits = 0
        for (char in body) {
            val value = BASE64.indexOf(char)
            if (value < 0) return null
            // At most 13 bits are pending here, so the 16-bit mask never drops unread bits.
            buffer = ((buffer shl 6) or value) and 0xFFFF
            bits += 6
            if (bits >= 8) {
                bits -= 8
                // Bits left over after the last character are padding bits and are dropped.
                out.write((buffer shr bits) and 0xFF)
            }
        }
        val decoded = out.toByteArray()
        // An empty key never reaches SecretKeySpec, which rejects empty keys.
        return decoded.takeIf { it.isNotEmpty() }
    }

    /** Base64URL without padding. */
    private fun base64UrlUnpadded(bytes: ByteArray): String {
        // 16 bytes need 22 characters: (16 × 4 + 2) / 3 = 22.
        val sb = StringBuilder((bytes.size * 4 + 2) / 3)
        var i = 0
        while (i < bytes.size) {
            val b0 = bytes[i].toInt() and 0xFF
            val b1 = if (i + 1 < bytes.size) bytes[i + 1].toInt() and 0xFF else 0
            val b2 = if (i + 2 < bytes.size) bytes[i + 2].toInt() and 0xFF else 0
            val group = (b0 shl 16) or (b1 shl 8) or b2
            // A trailing 1 or 2 bytes yield 2 or 3 characters and no '=' is added; 16 bytes give
            // five full groups plus 2 characters.
            val chars = when (bytes.size - i) {
                1 -> 2
                2 -> 3
                else -> 4
            }
            for (j in 0 until chars) {
                // Shifts of 18, 12, 6 and 0 pick the four 6-bit fields of the 24-bit group.
                sb.append(BASE64_URL[(group shr (18 - 6 * j)) and 0x3F])
            }
            i += 3
        }
        return sb.toString()
    }
}
