package com.garnevel.feature.checkout

/** Generates sequential queue-ticket numbers (Q001, Q002, ...). */
object QueueNumberGenerator {
    const val DEFAULT_PREFIX = "Q"

    /** The next queue number after the highest non-negative numeric value already in use. */
    fun next(existingNos: Iterable<String>, prefix: String = DEFAULT_PREFIX): String {
        // Entries that don't parse after stripping the prefix count as 0, so an empty or
        // unparsable list yields Q001.
        val max = (existingNos.maxOfOrNull { no ->
            no.trim().removePrefix(prefix).trim().toIntOrNull() ?: 0
        } ?: 0).coerceAtLeast(0)
        return format(max + 1, prefix)
    }

    /** Format a sequence number as Q001, Q002, etc. */
    fun format(number: Int, prefix: String = DEFAULT_PREFIX): String =
        "$prefix${number.toString().padStart(3, '0')}"
}
