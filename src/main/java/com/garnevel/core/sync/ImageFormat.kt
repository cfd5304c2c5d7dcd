package com.garnevel.core.sync

import java.io.File
import java.io.FileInputStream

/**
 * Decides what extension and MIME type a captured photo gets: from its content first, its
 * filename second.
 */
internal object ImageFormat {

    /** Extension for [file]: sniffed from its header, else its own extension, else `.jpg`. */
    fun of(file: File): String {
        // A file that cannot be read falls through to its extension instead of throwing.
        val sniffed = runCatching {
            FileInputStream(file).use { input ->
                val head = ByteArray(HEADER_BYTES)
                // read may return fewer than 12 bytes, or -1 when empty. copyOf trims to the bytes
                // actually read so the zero padding is never matched.
                val read = input.read(head)
                if (read <= 0) null else sniff(head.copyOf(read))
            }
        }.getOrNull()
        // Fall back to the file's own extension, then to .jpg.
        return sniffed ?: file.extension.takeIf { it.isNotBlank() }?.let { ".${it.lowercase()}" } ?: ".jpg"
    }

    /** Maps an extension to its Content-Type; anything unknown is sent as JPEG. */
    fun mediaType(extension: String): String = when (extension.lowercase()) {
        ".webp" -> "image/webp"
        ".png" -> "image/png"
        else -> "image/jpeg"
    }

    /** Recognises WEBP, JPEG and PNG by their magic bytes. */
    fun sniff(bytes: ByteArray): String? = when {
        // WEBP needs RIFF at 0 and WEBP at 8. Bytes 4–7 are not checked.
        startsWith(bytes, RIFF, 0) && startsWith(bytes, WEBP, 8) -> ".webp"
        startsWith(bytes, JPEG, 0) -> ".jpg"
        startsWith(bytes, PNG, 0) -> ".png"
        else -> null
    }

    /**
     * The length check makes a short header return false rather than index out of range.
     */
    private fun startsWith(bytes: ByteArray, prefix: ByteArray, offset: Int): Boolean =
        bytes.size >= offset + prefix.size &&
            prefix.indices.all { bytes[offset + it] == prefix[it] }

    // 12 bytes is enough to see a WEBP's second magic at offset 8.
    private const val HEADER_BYTES = 12

    /**
     * JPEG matches on its first 3 bytes, PNG on its full 8-byte signature.
     */
    private val JPEG = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte())
    private val PNG = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
    private val RIFF = "RIFF".toByteArray(Charsets.US_ASCII)
    private val WEBP = "WEBP".toByteArray(Charsets.US_ASCII)
}
