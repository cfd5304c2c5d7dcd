/*
 * Checks photo bytes against a size cap and known leading byte patterns, then returns the matching
 * image type or throws.
 */
package com.garnevel.core.liteonline

object ScreeningPhoto {
    /**
     * Eight mebibytes, or 8,388,608 bytes; larger arrays get no type.
     */
    const val MAX_BYTES = 8 * 1024 * 1024

    fun type(bytes: ByteArray): String? = when {
        bytes.size < 3 || bytes.size > MAX_BYTES -> null
        bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte() -> "image/jpeg"
        bytes.size >= 8 && bytes.take(8) == listOf(137, 80, 78, 71, 13, 10, 26, 10).map(Int::toByte) -> "image/png"
        else -> null
    }

    fun requireType(bytes: ByteArray): String =
        type(bytes) ?: throw IllegalArgumentException("Invalid photo")
}
