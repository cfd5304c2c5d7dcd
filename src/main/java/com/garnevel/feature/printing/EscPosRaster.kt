package com.garnevel.feature.printing

import java.io.ByteArrayOutputStream
import kotlin.math.min

/**
 * Encodes rendered text rows as ESC/POS `GS v 0` raster bitmaps, and splits rows of cells into
 * separately placed segments.
 */
object EscPosRaster {

    const val CELL_WIDTH_DOTS = 12

    /** Approximate size of one raster band; taller bitmaps are sent as several bands. */
    private const val TARGET_BAND_BYTES = 4096

    /** One line of text to rasterize, with its print attributes. */
    data class Line(
        val text: String,
        val bold: Boolean = false,
        val doubleWidth: Boolean = false,
        val doubleHeight: Boolean = false,
    )

    /** A rendered band: one 1-bit bitmap plus the paper feed after it. */
    class Bitmap(
        /** Content width in printer dots. */
        val widthDots: Int,
        /** Band height in printer dots. */
        val heightDots: Int,
        /** Row-major data: [bytesPerRow] bytes per dot row. */
        val rows: ByteArray,
        /** Paper feed after the band, in dots. */
        val feedAfterDots: Int = 0,
    ) {
        /**
         * This rounds up to whole bytes. For example, 100 dots need 13 bytes, and the last 4 bits
         * are padding.
         */
        val bytesPerRow: Int get() = (widthDots + 7) / 8
    }

    /** Produces the bitmap for one line. */
    fun interface Painter {
        fun paint(line: Line): Bitmap?
    }

    /**
     * Splits a row of cells into segments of non-blank cells; a gap of two or more blank cells
     * starts a new segment.
     *
     * Every segment is right-aligned when the row starts three or more cells in; otherwise only
     * the last of several segments is.
     */
    fun segmentsOf(cells: List<String>): List<Segment> {
        val segments = mutableListOf<IntRange>()
        var segmentStart = -1
        var lastInk = -1
        cells.forEachIndexed { index, cell ->
            if (cell.isBlank()) return@forEachIndexed
            if (segmentStart < 0) {
                segmentStart = index
            } else if (index - lastInk > 2) {
                segments += segmentStart..lastInk
                segmentStart = index
            }
            lastInk = index
        }
        if (segmentStart >= 0) segments += segmentStart..lastInk
        // A row is indented when its first ink is at cell 3 or later.
        val indented = segments.isNotEmpty() && segments[0].first >= 3
        return segments.mapIndexed { index, range ->
            Segment(
                text = cells.subList(range.first, range.last + 1).joinToString(""),
                startCell = range.first,
                endCell = range.last + 1,
                alignRight = indented || (index > 0 && index == segments.lastIndex),
            )
        }
    }

    /** One segment of a row, in cell coordinates; [endCell] is exclusive. */
    data class Segment(
        val text: String,
        val startCell: Int,
        val endCell: Int,
        val alignRight: Boolean,
    )

    /**
     * Checks for any character in the Unicode Thai block.
     */
    fun hasThai(text: String): Boolean = text.any { it.code in 0x0E01..0x0E5B }

    /**
     * This is recomputed on every access from the current receipt text size.
     */
    val activeCellWidthDots: Int
        get() = EscPos.cellWidthFor(EscPos.receiptTextSizeDots)

    /** Width in dots of [columns] cells at the active cell width. */
    fun dotsFor(columns: Int): Int = columns * activeCellWidthDots

    /**
     * Encodes [bitmap] as `GS v 0` raster bands of about [TARGET_BAND_BYTES] bytes each, followed
     * by an `ESC J` feed when the bitmap asks for one.
     */
    fun encode(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        val bytesPerRow = bitmap.bytesPerRow
        // A zero-width bitmap writes no raster bands, only the optional feed.
        val rowsPerBand = if (bytesPerRow == 0) {
            0
        } else {
            (TARGET_BAND_BYTES / bytesPerRow).coerceAtLeast(1)
        }
        var offset = 0
        while (rowsPerBand > 0 && offset < bitmap.heightDots) {
            // The last band may be shorter; 120 rows are sent as 56, 56 and 8.
            val band = min(rowsPerBand, bitmap.heightDots - offset)
            out.write(RASTER_HEADER)
            // Width in bytes and height in rows are written low byte first.
            out.write(bytesPerRow and 0xFF)
            out.write((bytesPerRow shr 8) and 0xFF)
            out.write(band and 0xFF)
            out.write(band shr 8 and 255)
            out.write(bitmap.rows, offset * bytesPerRow, band * bytesPerRow)
            offset += band
        }
        // ESC J takes a single byte, so negative feeds are dropped and larger ones are capped at
        // 255 dots.
        val feed = bitmap.feedAfterDots.coerceIn(0, 255)
        if (feed > 0) out.write(EscPos.bytes(27, 'J'.code, feed))
        return out.toByteArray()
    }

    private val RASTER_HEADER: ByteArray = EscPos.bytes(29, 'v'.code, 48, 0)
}
