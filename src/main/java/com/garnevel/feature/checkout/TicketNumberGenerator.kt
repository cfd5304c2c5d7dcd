/*
 * Builds ticket numbers for one till and one day, in the form prefix-NNNN. The prefix is the
 * till's own number when that number holds only digits and hyphens. Otherwise the prefix is the
 * day count since EPOCH_2000 plus a four-digit hash of the till id. The next-sequence methods
 * parse the trailing digits of known numbers under that prefix, take the highest, add one and
 * apply a floor, and formatScopedNumber then pads the result.
 */
package com.garnevel.feature.checkout

import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.Ticket
import java.time.LocalDate
import java.util.UUID

object TicketNumberGenerator {
    private val EPOCH_2000: Long = LocalDate.of(2000, 1, 1).toEpochDay()

    private const val SUFFIX_WIDTH = 4

    fun createScopedNumber(till: SalesTill, tickets: List<Ticket>): String {
        // Only tickets of this till and this date feed the sequence, so other days never raise it.
        val sameScopeTickets = tickets.filter { it.tillId == till.salesTillId && it.date == till.date }
        return createScopedNumber(till, sameScopeTickets.map { it.no })
    }

    fun createScopedNumber(till: SalesTill, existingNumbers: List<String>, minimumSequence: Int = 1): String {
        val nextSequence = getNextSequence(till, existingNumbers, minimumSequence)
        return formatScopedNumber(till, nextSequence)
    }

    fun getNextSequence(till: SalesTill, existingNumbers: List<String>, minimumSequence: Int = 1): Int {
        val prefix = getScopePrefix(till)
        // Example: with prefix 10-0042, the numbers 10-0042-0003, 10-0042-0007 and 9-0042-0010
        // give a max of 7 and so 8, minimumSequence 12 raises that to 12, and an empty list gives
        // 1.
        return existingNumbers
            .mapNotNull { tryParseSequence(prefix, it) }
            .filter { n -> n > 0 }
            .maxOrNull()
            .let { (it ?: 0) + 1 }
            .coerceAtLeast(maxOf(1, minimumSequence))
    }

    fun createScopedNumberFromMax(
        till: SalesTill,
        maxNo: String?,
        collidedNo: String? = null,
        minimumSequence: Int = 1,
    ): String {
        val prefix = getScopePrefix(till)
        val maxSequence = tryParseSequence(prefix, maxNo) ?: 0
        val collidedSequence = tryParseSequence(prefix, collidedNo) ?: 0
        // Example: max ...-0009 and collided ...-0011 give 12; a null input or one from another
        // scope counts as 0.
        val nextSequence = maxOf(maxSequence, collidedSequence) + 1
        return formatScopedNumber(till, nextSequence.coerceAtLeast(maxOf(1, minimumSequence)))
    }

    fun getScopeNoPrefix(till: SalesTill): String =
        getScopePrefix(till) + "-"

    fun formatScopedNumber(till: SalesTill, sequence: Int): String {
        // Sequences below 1 become 1, and padding gives at least four digits, so 7 becomes 0007
        // while 12345 keeps all five.
        val normalizedSequence = maxOf(sequence, 1).toString().padStart(SUFFIX_WIDTH, '0')
        return getScopePrefix(till) + "-" + normalizedSequence
    }

    fun getScopeKey(till: SalesTill): String {
        // The date is written as zero-padded year, month and day with no separators.
        val date = "%04d%02d%02d".format(till.date.year, till.date.monthValue, till.date.dayOfMonth)
        return "${till.salesTillId}|$date|${getScopePrefix(till)}"
    }

    fun getScopePrefix(till: SalesTill): String {
        // Surrounding whitespace and hyphens are stripped, so a till number of " -123-45- "
        // becomes 123-45.
        val existingDurableScope = till.no.trim().trim('-')
        // The value needs at least one digit and nothing but digits and hyphens, so "---" or "A1"
        // falls back to the generated prefix.
        return if (isNumericHyphen(existingDurableScope)) {
            existingDurableScope
        } else {
            "${versionDay(till.date)}-${getStableShortCode(till.salesTillId)}"
        }
    }

    fun getStableShortCode(value: UUID): String {
        val bytes = dotNetGuidBytes(value)
        // Each byte is xored in, then the hash is multiplied; Int multiplication wraps, so the
        // hash stays within 32 bits.
        var hash = -2128831035
        for (byte in bytes) {
            hash = (hash xor (byte.toInt() and 0xff)) * 16777619
        }
        // The hash is read as unsigned before the remainder is taken, so a negative Int still
        // gives 0..9999.
        return Integer.remainderUnsigned(hash, 10000).toUInt().toString().padStart(4, '0')
    }

    private fun dotNetGuidBytes(value: UUID): ByteArray {
        val bytes = ByteArray(16)
        val msb = value.mostSignificantBits
        val lsb = value.leastSignificantBits
        for (i in 0 until 8) {
            bytes[i] = (msb ushr (56 - i * 8)).toByte()
        }
        for (i in 0 until 8) {
            bytes[8 + i] = (lsb ushr (56 - i * 8)).toByte()
        }
        val result = ByteArray(16)
        // The first four bytes are reversed and the next two pairs are swapped, while the last
        // eight stay in order; the hash depends on this layout.
        result[0] = bytes[3]
        result[1] = bytes[2]
        result[2] = bytes[1]
        result[3] = bytes[0]
        result[4] = bytes[5]
        result[5] = bytes[4]
        result[6] = bytes[7]
        result[7] = bytes[6]
        for (i in 8 until 16) {
            result[i] = bytes[i]
        }
        return result
    }

    private fun versionDay(date: LocalDate): Int =
        (date.toEpochDay() - EPOCH_2000).toInt()

    private fun tryParseSequence(prefix: String, no: String?): Int? {
        if (no.isNullOrBlank() || !no.startsWith("$prefix-")) return null
        val suffixStart = no.lastIndexOf('-')
        if (suffixStart < 0 || suffixStart == no.length - 1) return null
        val suffix = no.substring(suffixStart + 1)
        // A suffix made only of digits can still overflow Int, and then toIntOrNull returns null.
        if (!suffix.all { it.isDigit() }) return null
        return suffix.toIntOrNull()
    }

    private fun isNumericHyphen(value: String): Boolean =
        value.any { it.isDigit() } && value.all { it.isDigit() || it == '-' }
}
