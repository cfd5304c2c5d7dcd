package com.garnevel.feature.printing

import com.garnevel.core.model.PaperSize
import com.garnevel.core.model.ThaiCodePage
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.BreakIterator
import java.util.Locale

/**
 * Pure-byte ESC/POS builder. No Android dependencies, so the exact byte stream the printer
 * receives stays unit-testable. Text is encoded as TIS-620/CP874
 * so every Thai character is a single byte.
 */
object EscPos {

    // --- command codes ---
    val INIT_PRINTER: ByteArray = bytes(0x1B, 0x40)
    val LINE_FEED: ByteArray = bytes(0x0A)
    val ALIGN_LEFT: ByteArray = bytes(0x1B, 0x61, 0x00)
    val ALIGN_CENTER: ByteArray = bytes(0x1B, 0x61, 0x01)
    val BOLD_ON: ByteArray = bytes(0x1B, 0x45, 0x01)
    val BOLD_OFF: ByteArray = bytes(0x1B, 0x45, 0x00)
    val DOUBLE_HEIGHT_ON: ByteArray = bytes(0x1B, 0x21, 0x10)
    val DOUBLE_ON: ByteArray = bytes(0x1B, 0x21, 0x30)
    val NORMAL_SIZE: ByteArray = bytes(0x1B, 0x21, 0x00)
    val PAPER_CUT: ByteArray = bytes(0x1D, 0x56, 0x41, 0x03) // GS V: feed and cut
    val CASH_DRAWER_KICK: ByteArray = bytes(0x1B, 0x70, 0x00, 0x19, 0xFA) // ESC p (drawer pin 2)

    internal fun bytes(vararg v: Int): ByteArray = ByteArray(v.size) { v[it].toByte() }

    /**
     * Supplies the active Thai code page setting. A failing provider falls back to 26.
     */
    @Volatile
    var thaiCodePageProvider: () -> Int = { 26 }

    val thaiCodePage: Int
        get() = ThaiCodePage.sanitize(runCatching { thaiCodePageProvider() }.getOrDefault(26))

    /**
     * Selects the Thai character table so the TIS-620 bytes this builder emits map to Thai glyphs:
     * FS . (cancel Chinese character mode), ESC R 13 (international character set) and
     * ESC t n with the sanitized code page.
     */
    fun setCodePageThai(codePage: Int = thaiCodePage): ByteArray {
        val page = ThaiCodePage.sanitize(codePage)
        return bytes(
            0x1C, 0x2E, // FS .
            0x1B, 0x52, 0x0D, // ESC R 13
            0x1B, 0x74, page, // ESC t n — character code table page
        )
    }

    /** Glyph cell width in printed dots for a text size: `ceil(n·4/7)` (21 → 12 dots). */
    fun cellWidthFor(textSizeDots: Int): Int = kotlin.math.ceil(textSizeDots * 4.0 / 7.0).toInt()

    /** Line advance in printed dots for a text size: `ceil(n·10/7)` (21 → 30 dots). */
    fun lineHeightFor(textSizeDots: Int): Int = kotlin.math.ceil(textSizeDots * 10.0 / 7.0).toInt()

    // --- raster text ---

    /**
     * The active receipt-font painter, or null when none is wired. Null keeps the plain
     * ROM-font byte stream.
     */
    @Volatile
    var rasterPainterProvider: () -> EscPosRaster.Painter? = { null }

    /** The active receipt text size in dots, or null when unset. */
    @Volatile
    var receiptTextSizeProvider: () -> Int? = { null }

    /** Provider of the shop's receipt logo by image-store id. Null default = no logo. */
    @Volatile
    var receiptLogoProvider: (String?) -> EscPosRaster.Bitmap? = { null }

    /** The raster painter, or null when none is provided or the provider fails. */
    val rasterPainter: EscPosRaster.Painter?
        get() = runCatching { rasterPainterProvider() }.getOrNull()

    /**
     * The resolved text size in dots. Without a raster painter this is the minimum size; a
     * provided size outside [MIN_TEXT_SIZE_DOTS]..[MAX_TEXT_SIZE_DOTS] also falls back to it.
     */
    val receiptTextSizeDots: Int
        get() {
            if (rasterPainter == null) return MIN_TEXT_SIZE_DOTS
            return (runCatching { receiptTextSizeProvider() }.getOrNull() ?: MIN_TEXT_SIZE_DOTS)
                .takeIf { it in MIN_TEXT_SIZE_DOTS..MAX_TEXT_SIZE_DOTS } ?: MIN_TEXT_SIZE_DOTS
        }

    /** The logo for [imageStoreId], or null when the provider has none or fails. */
    fun receiptLogo(imageStoreId: String?): EscPosRaster.Bitmap? =
        runCatching { receiptLogoProvider(imageStoreId) }.getOrNull()

    /**
     * Encodes text as TIS-620/CP874: Latin passes through, Thai code points
     * U+0E01..U+0E5B map to bytes 0xA1..0xFB, anything else becomes '?'.
     */
    fun encodeThai(text: String): ByteArray {
        val out = ByteArray(text.length)
        for (i in text.indices) {
            val code = text[i].code
            out[i] = when {
                code < 0x80 -> code.toByte()
                code in 0x0E01..0x0E5B -> (code - 0x0E01 + 0xA1).toByte()
                else -> '?'.code.toByte()
            }
        }
        return out
    }

    /**
     * Left text and right-aligned text on one line of [cols] cells, measured with [cells].
     */
    fun formatTwoColumns(left: String, right: String, cols: Int): String {
        val gap = maxOf(1, cols - cells(right))
        val lw = cells(left)
        return if (lw >= gap) {
            // A left side that leaves no room for a space is cut so that one space separates it from
            // the right side.
            "${takeCells(left, gap - 1)} $right"
        } else {
            "$left${" ".repeat(gap - lw)}$right"
        }
    }

    /**
     * Prefix of [s] holding [n] non-zero-width glyphs; zero-width glyphs do not advance and stay
     * attached to the preceding glyph.
     */
    fun takeCells(s: String, n: Int): String {
        var cells = 0
        var i = 0
        while (i < s.length) {
            if (!isZeroWidth(s[i])) {
                if (cells == n) break
                cells++
            }
            i++
        }
        return s.substring(0, i)
    }

    /**
     * The label+value line when it fits, otherwise the label on its own line followed by the
     * value wrapped and right-aligned.
     */
    fun labelledRows(label: String, value: String, cols: Int): List<String> =
        if (label.length + 1 + value.length <= cols) listOf(formatTwoColumns(label, value, cols))
        else listOf(label) + wrap(value, cols).map { it.padStart(cols) }

    /** Receipt money format: thousands commas, two fraction digits, half-up. */
    fun formatMoney(amount: BigDecimal): String = moneyFormat().format(amount)

    /** Grouped amount at an explicit number of fraction digits. */
    fun formatGrouped(amount: BigDecimal, decimals: Int): String = moneyFormat(decimals).format(amount)

    private fun moneyFormat(decimals: Int = 2): java.text.DecimalFormat {
        val pattern = if (decimals == 0) "#,##0" else "#,##0." + "0".repeat(decimals)
        return java.text.DecimalFormat(pattern, java.text.DecimalFormatSymbols(java.util.Locale.US))
            .apply { roundingMode = RoundingMode.HALF_UP }
    }

    /** A rule of [cols] dashes. */
    fun dashLine(cols: Int): String = DASH_CHAR.toString().repeat(cols)

    /** A rule of [cols] equal signs. */
    fun equalLine(cols: Int): String = EQUAL_CHAR.toString().repeat(cols)

    /**
     * Greedy word-wrap by cell width, line by line. Zero-width glyphs never advance; a word wider
     * than a row is broken into pieces by [fitPieces].
     */
    fun wrap(text: String, cols: Int): List<String> {
        if (text.isEmpty()) return listOf("")
        val width = cols.coerceAtLeast(1)
        val rows = mutableListOf<String>()
        for (paragraph in text.split('\n')) {
            var line = StringBuilder()
            for (raw in paragraph.split(' ').filter { w -> w.isNotEmpty() }) {
                var word = raw
                if (cells(word) > width) {
                    // An overlong word starts on a fresh row; all but its last piece become full rows.
                    if (line.isNotEmpty()) {
                        rows += line.toString(); line = StringBuilder()
                    }
                    val pieces = fitPieces(word, width)
                    rows += pieces.dropLast(1)
                    word = pieces.last()
                }
                if (line.isEmpty()) line.append(word)
                else if (cells(line) + 1 + cells(word) <= width) line.append(' ').append(word)
                else { rows += line.toString(); line = StringBuilder(word) }
            }
            rows += line.toString()
        }
        return rows
    }

    /** Cell width of [s]: glyph count minus zero-width combining marks. */
    fun cells(s: CharSequence): Int = s.count { !isZeroWidth(it) }

    /**
     * Breaks an overlong word at word boundaries, hard-splits segments wider than [width],
     * then packs the segments into rows of at most [width] cells.
     */
    private fun fitPieces(word: String, width: Int): List<String> {
        val clusters = ArrayList<String>()
        BreakIterator.getWordInstance(Locale.forLanguageTag("")).apply {
            setText(word)
            var start = first(); var end = next()
            while (end != BreakIterator.DONE) {
                clusters += word.substring(start, end)
                start = end; end = next()
            }
        }
        val pieces = ArrayList<String>()
        var current = StringBuilder()
        val shards = ArrayList<String>()
        for (kept in clusters) {
            if (cells(kept) > width) hardSplit(kept, width).forEach { shards += it }
            else shards += kept
        }
        for (shard in shards) {
            if (current.isNotEmpty() && cells(current) + cells(shard) > width) {
                pieces += current.toString(); current = StringBuilder()
            }
            current.append(shard)
        }
        if (current.isNotEmpty()) pieces += current.toString()
        return pieces.ifEmpty { listOf(word) }
    }

    private fun hardSplit(s: String, width: Int): List<String> {
        val chunks = ArrayList<String>()
        var sb = StringBuilder()
        for (c in s) {
            if (!isZeroWidth(c) && cells(sb) >= width) { chunks += sb.toString(); sb = StringBuilder() }
            sb.append(c)
        }
        if (sb.isNotEmpty()) chunks += sb.toString()
        return chunks
    }

    fun isZeroWidth(c: Char): Boolean =
        // Thai marks drawn above or below the base consonant: U+0E31, U+0E34..U+0E3A, U+0E47..U+0E4E.
        c == '\u0E31' || c in '\u0E34'..'\u0E3A' || c in '\u0E47'..'\u0E4E'

    const val MIN_TEXT_SIZE_DOTS = 21
    const val MAX_TEXT_SIZE_DOTS = 35
    const val DEFAULT_TEXT_SIZE_DOTS = MIN_TEXT_SIZE_DOTS

    /** The default receipt width in columns for a paper size. */
    fun defaultColumnsFor(size: PaperSize): Int = when (size) {
        PaperSize.Thermal80, PaperSize.Thermal76 -> 42
        PaperSize.Thermal57 -> 32
        PaperSize.Thermal40 -> 24
        PaperSize.Thermal30 -> 20
        else -> 42
    }

    /**
     * Printable columns: a positive [designOverride] or the paper default, replaced by a positive
     * [receiptColumnsProvider] value, then scaled to the active text size.
     */
    fun columnsFor(size: PaperSize, designOverride: Int = 0): Int {
        val designColumns = if (designOverride > 0) designOverride else defaultColumnsFor(size)
        val paperColumns = runCatching { receiptColumnsProvider() }.getOrNull()
            ?.takeIf { it > 0 } ?: designColumns
        return columnsAtTextSize(paperColumns)
    }

    /** Scales stored columns by the cell width at the active text size (21→12, 28→16, 35→20 dots). */
    fun columnsAtTextSize(storedColumns: Int): Int =
        ((storedColumns.coerceAtLeast(1) * 12 / cellWidthFor(receiptTextSizeDots)).coerceAtLeast(1))

    /** Overrides the stored column count when it returns a positive value. */
    @Volatile
    var receiptColumnsProvider: () -> Int? = { null }

    const val DASH_CHAR = '-'
    const val EQUAL_CHAR = '='

    class Buffer {
        /**
         * Records every write. When a raster painter is present and the document was opened with
         * [beginDocument], text lines may be painted as bitmaps; otherwise the plain byte stream is
         * returned. Lines the painter cannot paint keep their original CP874 bytes.
         */
        private val out = ByteArrayOutputStream()
        private val records: MutableList<Any> = mutableListOf() // ByteArray | EscPosRaster.Line
        // Style tracked only for writes whose bytes are exactly a style command.
        private var bold = false
        private var doubleWidth = false
        private var doubleHeight = false
        private var documentOpened = false

        fun write(data: ByteArray): Buffer {
            out.write(data); records += data; trackStyle(data); return this
        }

        fun line(text: String): Buffer {
            out.write(encodeThai(text)); out.write(LINE_FEED)
            // The line is also recorded with its current style for raster painting.
            records += EscPosRaster.Line(text, bold, doubleWidth, doubleHeight)
            return this
        }

        /** The label/value rows from [labelledRows], one line each. */
        fun labelled(label: String, value: String, cols: Int): Buffer {
            labelledRows(label, value, cols).forEach { line(it) }
            return this
        }

        private fun trackStyle(data: ByteArray) {
            when {
                data.contentEquals(BOLD_ON) -> bold = true
                data.contentEquals(BOLD_OFF) -> bold = false
                data.contentEquals(DOUBLE_ON) -> { doubleWidth = true; doubleHeight = true }
                data.contentEquals(DOUBLE_HEIGHT_ON) -> { doubleWidth = false; doubleHeight = true }
                data.contentEquals(NORMAL_SIZE) -> { doubleWidth = false; doubleHeight = false }
                data.contentEquals(INIT_PRINTER) -> {
                    bold = false; doubleWidth = false; doubleHeight = false
                }
                else -> Unit
            }
        }

        fun toByteArray(): ByteArray {
            val painter = (if (documentOpened) rasterPainter else null)
                ?: return out.toByteArray()
            return renderWithPictures(painter)
        }

        /**
         * Replays the records: raw bytes pass through, text lines are painted when needed and
         * otherwise fall back to their CP874 bytes.
         */
        private fun renderWithPictures(painter: EscPosRaster.Painter): ByteArray {
            val fallback = ByteArrayOutputStream()
            for (rec in records) when (rec) {
                is ByteArray -> fallback.write(rec)
                is EscPosRaster.Line -> {
                    // Paint for a non-default text size or Thai text; default-size ASCII stays ROM bytes.
                    val painted = if (receiptTextSizeDots == MIN_TEXT_SIZE_DOTS &&
                        !EscPosRaster.hasThai(rec.text)
                    ) null else runCatching { painter.paint(rec) }.getOrNull()
                    if (painted != null) fallback.write(EscPosRaster.encode(painted))
                    else { fallback.write(encodeThai(rec.text)); fallback.write(LINE_FEED) }
                }
            }
            return fallback.toByteArray()
        }

        /** Opens a document: printer init followed by the Thai code page selection. */
        fun beginDocument(): Buffer {
            documentOpened = true
            return write(INIT_PRINTER).write(setCodePageThai())
        }
    }
}
