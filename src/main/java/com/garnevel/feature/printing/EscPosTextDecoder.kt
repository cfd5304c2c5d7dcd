package com.garnevel.feature.printing

/**
 * Turns ESC/POS bytes back into the text a human would read.
 *
 * It walks the bytes and handles this subset of commands:
 *
 *  - `LF` → newline
 *  - `ESC @` → dropped; `ESC ! n` / `ESC E n` / `ESC R n` / `ESC a n` → dropped with their
 *    operand; `ESC p m t1 t2` → dropped whole; any other `ESC x` → dropped with one more byte
 *  - `GS V A n` paper-cut → dropped whole
 *  - `GS ( k pL pH ...` 2D code → dropped together with its data bytes
 *  - any other `GS` → only the `GS` byte is dropped
 *  - `FS .` → dropped; a lone `FS` → dropped
 *  - other control bytes below 0x20 → dropped
 *  - everything else → CP874: ASCII as is, bytes 0xA1–0xFB as Thai (U+0E01–U+0E5B)
 *
 * Pure [ByteArray] → [String], with no I/O.
 */
object EscPosTextDecoder {

    // Control bytes recognised in the stream.
    private const val ESC = 0x1B
    private const val GS = 0x1D
    private const val FS = 0x1C
    private const val LINE_FEED = 0x0A

    fun decode(data: ByteArray?): String {
        if (data == null || data.isEmpty()) return ""
        val out = StringBuilder(data.size)
        val thai = ArrayList<Int>(data.size)
        fun flushThai() {
            if (thai.isEmpty()) return
            out.append(decodeThaiRun(thai))
            thai.clear()
        }

        var i = 0
        while (i < data.size) {
            val b = data[i].toInt() and 0xFF
            when {
                b == LINE_FEED -> { flushThai(); out.append('\n') }
                b == ESC -> {
                    flushThai()
                    // Skip the command byte and its operands so none of them is read out as text.
                    val cmd = if (i + 1 < data.size) data[i + 1].toInt() and 0xFF else 0
                    val skip = when (cmd) {
                        0x40 -> 0                   // ESC @ init             (ESC + cmd)
                        0x21, 0x45, 0x52, 0x61 -> 1 // ESC ! / E / R / a      (+ one operand)
                        0x70 -> 3                   // ESC p m t1 t2          (ESC + m + 2 timing bytes)
                        else -> 1                   // unknown ESC x          (+ one more byte)
                    }
                    i += 2 + skip                   // consume ESC + command + its operands
                    continue
                }
                b == GS -> {
                    flushThai()
                    val cmd = if (i + 1 < data.size) data[i + 1].toInt() and 0xFF else 0
                    if (cmd == 0x56 && i + 3 < data.size && (data[i + 2].toInt() and 0xFF) == 0x41) {
                        i += 4                      // GS V A n — full cut
                        continue
                    }
                    if (cmd == 0x28 && i + 4 < data.size && (data[i + 2].toInt() and 0xFF) == 0x6B) {
                        // GS ( k pL pH — header plus pL + pH*256 data bytes
                        val len = (data[i + 3].toInt() and 0xFF) or ((data[i + 4].toInt() and 0xFF) shl 8)
                        i += len + 5
                        continue
                    }
                    i += 1                          // any other GS: drop the GS byte only
                    continue
                }
                b == FS -> {
                    // `FS .` (Kanji mode off) is dropped whole; a lone FS is dropped by itself.
                    flushThai()
                    val next = if (i + 1 < data.size) data[i + 1].toInt() and 0xFF else 0
                    i += if (next == 0x2E) 2 else 1
                    continue
                }
                b >= 0x20 -> thai.add(b)         // printable text — default code-page decode (ASCII + CP874 Thai)
                // everything else below 0x20 (HT, NUL, ...) is a non-printing control — drop it
            }
            i++
        }
        flushThai()
        return normalize(out.toString())
    }

    /**
     * Decode one run of CP874 bytes: ASCII passes through, 0xA1–0xFB map to U+0E01–U+0E5B.
     */
    private fun decodeThaiRun(run: List<Int>): String {
        val sb = StringBuilder(run.size)
        run.forEach { b ->
            when (b) {
                in 0x00..0x7F -> sb.append(b.toChar())
                in 0xA1..0xFB -> sb.append((b + 0xD60).toChar())
                // 0x80–0xA0 and 0xFC–0xFF are dropped.
            }
        }
        return sb.toString()
    }

    /**
     * Normalizes line endings to `\n`, trims trailing whitespace from each line, keeps at most
     * two consecutive blank lines and drops trailing newlines.
     */
    private fun normalize(text: String): String =
        text.replace("\r\n", "\n").replace('\r', '\n')
            .split('\n').fold(StringBuilder() to 0) { (sb, blanks), raw ->
                val line = raw.trimEnd()
                val nextBlanks = if (line.isEmpty()) blanks + 1 else 0
                if (line.isEmpty() && nextBlanks > 2) sb to nextBlanks
                else sb.appendLine(line) to nextBlanks
            }.first.toString().trimEnd('\n')
}
