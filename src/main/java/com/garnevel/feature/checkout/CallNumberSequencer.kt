package com.garnevel.feature.checkout

import com.garnevel.core.model.OrderCallChannel

/**
 * Pure call-number sequencer.
 *
 * Each [OrderCallChannel] owns a band of [BAND_SIZE] numbers starting at its
 * `cs` value. [nextCallNo] is given the open tickets' current callNos and
 * returns one more than the highest number found in the channel's band, or
 * the band start + 1 when none is found.
 */
object CallNumberSequencer {

    /** Width of a channel band. */
    private const val BAND_SIZE = 1000

    /** Returns the next call-number string in [channel]'s band, strictly
     *  greater than every open in-band number. */
    fun nextCallNo(existingCallNos: Iterable<String?>, channel: OrderCallChannel): String {
        val floor = channel.cs
        val cap = floor + BAND_SIZE - 1
        var maxInBand = floor  // baseline is the channel floor
        for (raw in existingCallNos) {
            // Null, blank or non-numeric entries are skipped rather than failing.
            val n = raw?.trim()?.toIntOrNull() ?: continue
            // The floor itself never counts, so an empty band yields floor + 1; numbers above cap
            // belong to other bands.
            if (n <= floor || n > cap || n <= maxInBand) continue
            maxInBand = n
        }
        val next = maxInBand + 1
        return next.toString()
    }

    /** Counter number taken from the trailing digits of [deviceNo];
     *  defaults to 1 when there are none or they are not positive. */
    fun counterNoOf(deviceNo: String?): Int {
        // "A12" gives 12; "A", "A0" or a tail too long for Int gives 1.
        val tail = (deviceNo ?: "").trim().takeLastWhile(Char::isDigit).toIntOrNull()
        return if (tail == null || tail <= 0) 1 else tail
    }

    /** Per-counter number prefix: `""` for counter 1 or below, `"N-"` otherwise. */
    fun counterPrefixOf(counter: Int): String = if (counter <= 1) "" else "$counter-"

    /** Next `<prefix><n>` call number — `n` is this counter's own prefix-scoped
     *  sequence. Keeps only [existing] numbers with the matching prefix, strips
     *  it, sequences `n` in the [OrderCallChannel.Counter] band, then re-prepends. */
    fun nextCounterCallNo(existing: Iterable<String?>, counter: Int): String {
        val pre = counterPrefixOf(counter)
        val baseNos = existing.mapNotNull { raw ->
            val t = raw?.trim() ?: return@mapNotNull null
            when {
                // Counter 1 keeps every entry; prefixed ones like "2-5" fail integer parsing
                // downstream and are ignored.
                pre.isEmpty() -> t
                t.startsWith(pre) -> t.removePrefix(pre)
                else -> null
            }
        }
        // The prefix is stripped before sequencing, so each counter counts independently within
        // the Counter band.
        return pre + nextCallNo(baseNos, OrderCallChannel.Counter)
    }
}
