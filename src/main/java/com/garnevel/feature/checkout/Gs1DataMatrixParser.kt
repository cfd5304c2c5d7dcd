package com.garnevel.feature.checkout

import java.time.LocalDate
import java.time.YearMonth

/**
 * Extracts pharmaceutical fields from a GS1 2D DataMatrix payload.
 *
 * Elements supported (GS1 AI): (01) GTIN, (10) batch/lot, (17) expiry YYMMDD, (21) serial.
 * The ASCII GS (0x1D) terminates variable-length fields (e.g. batch). `(01)` is fixed-length
 * (14 digits); unknown or truncated AIs are skipped one character at a time.
 */
object Gs1DataMatrixParser {

    private const val GS = '\u001D'

    fun parse(barcode: String?): Gs1Scan {
        // Null, empty or whitespace-only input gives a scan with every field null.
        if (barcode.isNullOrBlank()) return Gs1Scan()
        var i = 0
        var gtin: String? = null
        var batch: String? = null
        var expiry: LocalDate? = null
        var serial: String? = null
        while (i < barcode.length) {
            if (barcode[i] == GS) { i++; continue }
            // Fewer than two characters left cannot hold an AI, so parsing stops.
            val ai = if (i + 2 <= barcode.length) barcode.substring(i, i + 2) else break
            // A repeated AI overwrites the earlier value. A fixed-length field cut short skips
            // only one character, and scanning resumes inside it.
            when (ai) {
                "01" -> { if (i + 16 <= barcode.length) { gtin = barcode.substring(i + 2, i + 16); i += 16 } else i++ }
                "10" -> { val r = readVariable(barcode, i + 2); batch = r.first; i = r.second }
                "17" -> { if (i + 8 <= barcode.length) { expiry = parseExpiry(barcode.substring(i + 2, i + 8)); i += 8 } else i++ }
                "21" -> { val r = readVariable(barcode, i + 2); serial = r.first; i = r.second }
                else -> i++
            }
        }
        return Gs1Scan(gtin = gtin, batchNo = batch, expiryDate = expiry, serialNo = serial)
    }

    /** Reads a variable-length value up to the next GS or end of string; returns the value and the position after any GS. */
    private fun readVariable(s: String, start: Int): Pair<String, Int> {
        var end = start
        while (end < s.length && s[end] != GS) end++
        val value = s.substring(start, end)
        // The terminating GS is consumed so the next AI starts right after it. At the end of the
        // string the position equals the length, which ends the loop.
        return value to if (end < s.length && s[end] == GS) end + 1 else end
    }

    /** (17) is YYMMDD; day "00" means the last day of the month. */
    private fun parseExpiry(yymmdd: String): LocalDate? {
        if (yymmdd.length != 6) return null
        // Two-digit years map to 2000–2099 only; for example, "99" gives 2099.
        val year = 2000 + (yymmdd.substring(0, 2).toIntOrNull() ?: return null)
        val month = yymmdd.substring(2, 4).toIntOrNull() ?: return null
        var day = yymmdd.substring(4, 6).toIntOrNull() ?: return null
        if (month !in 1..12) return null
        val maxDay = YearMonth.of(year, month).lengthOfMonth()
        // Day 00 resolves to the real month length, so 240200 gives 2024-02-29.
        if (day == 0) day = maxDay
        // Impossible days, such as 31 in April, yield null instead of throwing.
        if (day !in 1..maxDay) return null
        return LocalDate.of(year, month, day)
    }
}
