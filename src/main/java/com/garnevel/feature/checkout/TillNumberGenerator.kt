/*
 * Builds till numbers of the form versionDay-shortCode-NNNN for a device and a day, using the
 * short code from TicketNumberGenerator. next parses the highest known number and any collided
 * number under the prefix, adds one and applies a floor.
 */
package com.garnevel.feature.checkout

import java.time.LocalDate
import java.util.UUID

/** Deterministic scoped till numbers: {versionDay}-{deviceShort4}-{zero4}. */
object TillNumberGenerator {
    private val EPOCH_2000: Long = LocalDate.of(2000, 1, 1).toEpochDay()
    private const val SUFFIX_WIDTH = 4

    fun scopePrefix(deviceId: UUID, date: LocalDate): String =
        "${versionDay(date)}-${TicketNumberGenerator.getStableShortCode(deviceId)}"

    fun versionDay(date: LocalDate): Int = (date.toEpochDay() - EPOCH_2000).toInt()

    /**
     * A hyphen and a % wildcard follow the prefix, giving a LIKE-style pattern for every number in
     * the scope.
     */
    fun scopeNoLike(deviceId: UUID, date: LocalDate): String = "${scopePrefix(deviceId, date)}-%"

    fun next(deviceId: UUID, date: LocalDate, maxNo: String?, collidedNo: String? = null, minimumSequence: Int = 1): String {
        val prefix = scopePrefix(deviceId, date)
        val maxSeq = tryParseSequence(prefix, maxNo) ?: 0
        val collidedSeq = tryParseSequence(prefix, collidedNo) ?: 0
        val nextSeq = maxOf(maxSeq, collidedSeq) + 1
        // Example: max ...-0004 and no collision give 5, and minimumSequence 9 raises that to 9.
        val floored = maxOf(nextSeq, maxOf(minimumSequence, 1))
        return "$prefix-${floored.toString().padStart(SUFFIX_WIDTH, '0')}"
    }

    private fun tryParseSequence(prefix: String, no: String?): Int? {
        // The number must start with the prefix and a hyphen, and the suffix after the last hyphen
        // must be all digits.
        if (no.isNullOrBlank() || !no.startsWith("$prefix-")) return null
        val suffixStart = no.lastIndexOf('-')
        if (suffixStart < 0 || suffixStart == no.length - 1) return null
        val suffix = no.substring(suffixStart + 1)
        if (!suffix.all { it.isDigit() }) return null
        return suffix.toIntOrNull()
    }
}
