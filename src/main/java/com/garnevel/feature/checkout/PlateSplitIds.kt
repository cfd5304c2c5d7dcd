/*
 * Builds version-7 UUIDs: current millisecond in the top 48 bits, the rest from one shared
 * SecureRandom.
 */
package com.garnevel.feature.checkout

import java.security.SecureRandom
import java.util.UUID

internal object PlateSplitIds {
    private val random = SecureRandom()

    /** Time-ordered UUID: 48-bit millisecond timestamp, version 7, RFC 4122 variant. */
    fun nextUuid7(): UUID {
        val timestampMillis = System.currentTimeMillis() and 0xFFFFFFFFFFFFL
        val msb = (timestampMillis shl 16) or 0x7000L or random.nextInt(0x1000).toLong()
        // Masking off the top two bits, then setting the sign bit, makes the variant bits binary
        // 10.
        val lsb = (random.nextLong() and 0x3FFFFFFFFFFFFFFFL) or Long.MIN_VALUE
        return UUID(msb, lsb)
    }
}
