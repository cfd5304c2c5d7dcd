package com.garnevel.core.stockops

import java.security.SecureRandom
import java.util.UUID

/**
 * Generates UUIDv7 values.
 *
 * Layout (big-endian, 128 bits total):
 *   bits 0–47   unix_ts_ms   — 48-bit millisecond timestamp
 *   bits 48–51  ver          — always 0b0111 (version 7)
 *   bits 52–63  rand_a       — 12 random bits
 *   bits 64–65  var          — always 0b10 (RFC 9562 variant)
 *   bits 66–127 rand_b       — 62 random bits
 */
object Uuid7 {

    private val rng = SecureRandom()

    fun next(): UUID {
        // The mask keeps 48 bits, so the later shl 16 fills exactly 64 bits without losing
        // timestamp bits.
        val unixMs = System.currentTimeMillis() and 0xFFFF_FFFF_FFFFL  // 48 bits

        // MSB: ts_ms (48 bits) | 0111 (ver) | rand_a (12 bits)
        val randA = rng.nextInt(0x1000).toLong()                        // 12 bits
        // shl 16 clears the low 16 bits. 0x7000 sets the version nibble. randA is below 4096, so
        // it fits in the low 12 bits. Within one millisecond, ordering is random.
        val msb = (unixMs shl 16) or 0x7000L or randA

        // LSB: 10 (var) | rand_b (62 bits)
        val randB = rng.nextLong() and 0x3FFF_FFFF_FFFF_FFFFL          // 62 bits
        // The mask above cleared the top two bits. MIN_VALUE then sets only the top bit, giving
        // variant 10.
        val lsb = randB or Long.MIN_VALUE                               // set high 2 bits = 10

        return UUID(msb, lsb)
    }
}
