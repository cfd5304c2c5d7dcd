package com.garnevel.count.domain

import com.garnevel.core.sync.PackOption
import java.math.BigDecimal

/**
 * The pure counting tape in pcs.
 *
 * `digit` just edits the ongoing entry, `push` turns the entry into a tape
 * line and resets the entry.
 */
data class CountTape(
    val entries: List<TapeEntry> = emptyList(),
    /** The ongoing entry as shown — digits as typed. */
    val entry: String = "",
    /** The live active pack by index — persists across pushes. */
    val activePackIndex: Int = 0,
    /** Whether the next digit replaces the ongoing entry instead of appending to it. */
    val overwriteOnDigit: Boolean = true,
) {
    /** The total of tape lines in pcs (the entry waits for the push). */
    val total: BigDecimal
        get() = entries.fold(BigDecimal.ZERO) { acc, e -> acc + e.pcs }

    val hasEntries: Boolean get() = entries.isNotEmpty()

    /** The ongoing entry as a number (blank or unparsable → null). */
    val entryValue: BigDecimal?
        get() = entry.toBigDecimalOrNull()

    /** Append a digit to the ongoing entry, or start a new entry if it is to be overwritten. */
    fun digit(d: String): CountTape {
        // With overwriteOnDigit set, the digit replaces the whole entry. A prefilled "120"
        // followed by "5" becomes "5".
        val next = (if (overwriteOnDigit) "" else entry) + d
        if (next.length > MAX_DIGITS) return copy(overwriteOnDigit = false) // max 7 digits
        return copy(entry = next, overwriteOnDigit = false)
    }

    fun clearEntry(): CountTape = copy(entry = "", overwriteOnDigit = true)

    /**
     * Backspacing an empty entry leaves it empty. The next digit appends to what remains instead
     * of replacing it.
     */
    fun backspace(): CountTape = copy(entry = entry.dropLast(1), overwriteOnDigit = false)

    fun selectPack(index: Int): CountTape = copy(activePackIndex = index)

    /**
     * The push: the entry, negated when [sign] is negative, becomes a line
     * `value × pack factor` pcs, then the entry empties.
     */
    fun push(sign: Int, packs: List<PackOption>): CountTape {
        // A blank or unparsable entry makes push a no-op, so the entry stays on screen.
        val value = entryValue ?: return this
        // An out-of-range pack index falls back to factor 1 with no label.
        val pack = packs.getOrNull(activePackIndex)
        val entry = TapeEntry(
            amount = if (sign >= 0) value else value.negate(),
            factor = pack?.factor ?: BigDecimal.ONE,
            label = pack?.label,
        )
        return copy(entries = entries + entry, entry = "", overwriteOnDigit = true)
    }

    /** Removes the tape line at [index]; an out-of-range index leaves the tape unchanged. */
    fun removeAt(index: Int): CountTape =
        if (index in entries.indices) copy(entries = entries.filterIndexed { i, _ -> i != index }) else this

    /**
     * Flush: push any non-blank ongoing entry in the active pack, then read
     * the total. Null = nothing was counted.
     */
    fun flush(packs: List<PackOption>): BigDecimal? {
        // The pushed copy is only used for the total, and this tape keeps its entry.
        val t = if (entry.isNotBlank()) push(+1, packs) else this
        // Lines that cancel out give zero, not null. Null means no line at all.
        return if (t.hasEntries) t.total else null
    }

    companion object {
        const val MAX_DIGITS = 7

        /**
         * A tape whose entry starts at the saved count, without the useless
         * decimals ("120", not "120.00"). An actual decimal amount stays
         * as-is ("120.5"). Null input → empty entry.
         */
        fun startingFrom(saved: BigDecimal?): CountTape {
            val base = saved?.let { formatCount(it) } ?: ""
            return CountTape(entry = base, activePackIndex = 0)
        }

        /**
         * 120.00 strips to 1.2E+2 (scale -1), which setScale(0) turns into "120". 120.50 gives
         * "120.5".
         */
        fun formatCount(d: BigDecimal): String =
            d.stripTrailingZeros().let { if (it.scale() < 0) it.setScale(0) else it }.toPlainString()
    }
}
