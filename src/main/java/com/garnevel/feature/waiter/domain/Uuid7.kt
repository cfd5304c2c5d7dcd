/*
 * Builds random UUIDs whose high 48 bits carry the current millisecond clock.
 */
package com.garnevel.feature.waiter.domain

import java.security.SecureRandom
import java.util.UUID

/**
 * UUIDv7 — 48-bit ms timestamp, 12-bit rand_a, 62-bit rand_b.
 */
object Uuid7 {
    private val rng = SecureRandom()
    fun next(): UUID {
        val ms = System.currentTimeMillis() and 0xFFFFFFFFFFFFL
        val hi = (ms shl 16) or 0x7000L or (rng.nextInt(1 shl 12)).toLong()
        // Masking off the top two bits, then setting bit 63, gives the variant prefix 10.
        val lo = (rng.nextLong() and 0x3FFFFFFFFFFFFFFFL) or Long.MIN_VALUE
        return UUID(hi, lo)
    }
}
