package com.garnevel.core.sync

import java.util.Base64

/** Standard Base64 (RFC 4648, padded, no line breaks) for the photo upload bodies. */
internal object Base64Encoder {
    fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
}
