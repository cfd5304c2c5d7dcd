package com.garnevel.core.model

import java.security.SecureRandom
import java.util.UUID

object Uuid7 {

    private val rng = SecureRandom()

    /**
     * Generates a time-ordered Uuid7-style UUID.
     *
     * Bit layout:
     *   MSB (most significant 64 bits):
     *     bits 63–16  48-bit millisecond timestamp
     *     bits 15–12  version nibble = 0x7
     *     bits 11–0   12 random bits
     *   LSB (least significant 64 bits):
     *     bits 63–62  variant = 0b10
     *     bits 61–0   62 random bits
     */
    fun next(): UUID {
        val now = System.currentTimeMillis()
        val mostSig =
            (now and 0xFFFFFFFFFFFFL shl 16) or
                0x7000L or
                // nextInt(0x1000) gives 0 to 4095, filling exactly the 12 bits under the version
                // nibble.
                rng.nextInt(0x1000).toLong()
        // Masking off the top two bits, then OR-ing Long.MIN_VALUE, sets the variant to 0b10.
        val leastSig = rng.nextLong() and 0x3FFFFFFFFFFFFFFFL or Long.MIN_VALUE
        return UUID(mostSig, leastSig)
    }
}
