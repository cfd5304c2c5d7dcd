package com.garnevel.quickreceive.ui

import java.math.BigDecimal

/**
 * The keypad buffer lifecycle, kept apart from any text-field binding or Compose state. The
 * first key after opening REPLACES the shown value ([started] = false, the buffer starts from
 * [initial]); every later key edits the buffer directly. Backspace deletes the final character;
 * clear empties everything.
 *
 * At most [maxLength] characters are typed, including the decimal point; anything longer is
 * ignored. A second `.` is ignored; a `.` first press means `0.`; a leading `0` is replaced by
 * the next digit; keys starting from an empty buffer type fresh instead of appending to
 * [initial] (`4.0` + `7` → `7`, not `4.07`).
 *
 * [value] is the shown value as a number (e.g. `12.` parses as `12`).
 */
data class CountKeypadBuffer(
    val initial: String,
    val typed: String = "",
    val started: Boolean = false,
    val maxLength: Int = MAX_LENGTH,
) {
    /** The value exactly as the field shows it right now. */
    val shown: String get() = when {
        // Once started, an emptied buffer shows 0 and never falls back to initial.
        started -> typed.ifEmpty { "0" }
        initial.isNotBlank() -> initial
        else -> "0"
    }

    /** [shown] as a number: a trailing `.` reads as a whole number; anything unparsable is 0. */
    val value: BigDecimal
        get() = shown.trimEnd('.').ifBlank { "0" }.toBigDecimalOrNull() ?: BigDecimal.ZERO

    /**
     * The guards run in order. A second dot is ignored even at full length, and a lone 0 is
     * replaced before the length check.
     */
    fun key(k: String): CountKeypadBuffer {
        // Before the first key the base is empty, so 4.0 then 7 gives 7.
        val base = if (started) typed else ""
        val next = when {
            k == "." && "." in base -> base
            k == "." && base.isEmpty() -> "0."
            // 0 then 5 gives 5, and 0 then 0 stays 0. A dot keeps the zero, giving 0..
            base == "0" && k != "." -> k
            base.length >= maxLength -> base
            else -> base + k
        }
        return copy(typed = next, started = true)
    }

    /**
     * Deleting before any key drops the initial value entirely, so the field shows 0.
     */
    fun delete(): CountKeypadBuffer = copy(
        typed = if (started) typed.dropLast(1) else "",
        started = true,
    )

    /**
     * Sets started, so the field shows 0 rather than reverting to initial.
     */
    fun clear(): CountKeypadBuffer = copy(typed = "", started = true)

    companion object {
        /** Default number of entry positions, including the decimal point. */
        const val MAX_LENGTH = 7
    }
}
