package com.garnevel.core.hardware

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.garnevel.feature.printing.EscPos
import com.garnevel.feature.printing.EscPosRaster

/**
 * [EscPosRaster.Painter] that draws a receipt line with Android's text stack
 * into a monochrome raster, so Thai combining marks are shaped together with
 * their base characters.
 *
 * Layout still reasons in "cells": each segment is placed at its start/end
 * cell, and only the glyphs themselves are drawn proportionally.
 *
 * [paint] returns `null` when the device cannot draw Thai or the line yields
 * nothing to draw.
 */
internal class AndroidThaiLinePainter(
    private val maxWidthDots: () -> Int,
    private val cellWidthDots: () -> Int = { EscPosRaster.activeCellWidthDots },
    private val lineHeightDots: () -> Int = { EscPos.lineHeightFor(EscPos.receiptTextSizeDots) },
    private val textSizeDots: () -> Float = { EscPos.receiptTextSizeDots.toFloat() },
) : EscPosRaster.Painter {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        isSubpixelText = true
    }

    // Checked once: false when this device's fonts have no Thai glyph, in
    // which case every line is declined.
    private val canDrawThai: Boolean = runCatching {
        // A probe that throws counts as no Thai support.
        Paint().hasGlyph(THAI_KO_KAI)
    }.getOrDefault(false)

    override fun paint(line: EscPosRaster.Line): EscPosRaster.Bitmap? {
        if (!canDrawThai) return null
        val clusters = clustersOf(line.text)
        if (clusters.isEmpty()) return null
        val cellDots = cellWidthDots() * if (line.doubleWidth) 2 else 1
        val rowDots = lineHeightDots() * if (line.doubleHeight) 2 else 1
        // At least one cell, since chunked(0) throws. For example, 384 dots / 12 = 32 cells per
        // row.
        val lineCells = (maxWidthDots() / cellDots).coerceAtLeast(1)
        // A line longer than `lineCells` continues on further raster rows.
        val rows = clusters.chunked(lineCells)
        // Full width once one row is filled; otherwise, for example, 10 clusters * 12 = 120 dots.
        val widthDots = if (clusters.size >= lineCells) maxWidthDots() else clusters.size * cellDots
        val heightDots = rows.size * rowDots
        // createBitmap rejects a zero width or height.
        if (widthDots <= 0) return null
        val bitmap = Bitmap.createBitmap(widthDots, heightDots, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        paint.typeface = if (line.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        // The Paint is reused, so state left from an earlier line is reset.
        paint.isFakeBoldText = false
        paint.textSize = textSizeDots() * if (line.doubleHeight) 2 else 1
        rows.forEachIndexed { rowIndex, rowClusters ->
            val baseline = rowDots * rowIndex + rowDots * BASELINE_RATIO
            val rowWidthDots = if (rowClusters.size >= lineCells) {
                widthDots.toFloat()
            } else {
                rowClusters.size.toFloat() * cellDots
            }
            var cursor = 0f
            for (segment in EscPosRaster.segmentsOf(rowClusters)) {
                // Drops any squeeze left from the previous segment.
                paint.textScaleX = 1f
                if (isRule(segment.text)) {
                    val left = segment.startCell * cellDots.toFloat()
                    // A rule reaching the row's end stretches to the row width, not to its last
                    // cell.
                    val right = if (segment.endCell >= rowClusters.size) {
                        rowWidthDots
                    } else {
                        segment.endCell * cellDots.toFloat()
                    }
                    // Text after a rule keeps its half-cell gap from the rule's right end.
                    cursor = right
                    val mid = baseline - paint.textSize * RULE_HEIGHT_RATIO
                    when (segment.text[0]) {
                        '-' -> canvas.drawRect(left, mid - 1f, right, mid + 1f, paint)
                        '_' -> canvas.drawRect(left, baseline - 2f, right, baseline, paint)
                        // '=': a double rule.
                        else -> {
                            canvas.drawRect(left, mid - 4f, right, mid - 2f, paint)
                            canvas.drawRect(left, mid + 2f, right, mid + 4f, paint)
                        }
                    }
                } else {
                    var measured = paint.measureText(segment.text)
                    // After an earlier segment, keep half a cell of gap to it.
                    val floor = if (cursor == 0f) 0f else cursor + cellDots / 2f
                    val available = rowWidthDots - floor
                    // Squeeze the text horizontally when it cannot fit the rest of the row.
                    if (measured > available && available > 0f) {
                        paint.textScaleX = available / measured
                        measured = available
                    }
                    val drawRight = if (segment.endCell >= rowClusters.size) {
                        rowWidthDots
                    } else {
                        segment.endCell.toFloat() * cellDots
                    }
                    var candidateX = if (segment.alignRight) {
                        drawRight - measured
                    } else {
                        segment.startCell.toFloat() * cellDots
                    }
                    if (candidateX + measured > rowWidthDots) candidateX = rowWidthDots - measured
                    // The floor wins over the right clamp, so text after a wide segment may run
                    // past the row end.
                    val drawX = if (candidateX < floor) floor else candidateX
                    canvas.drawText(segment.text, drawX, baseline, paint)
                    cursor = drawX + measured
                }
            }
        }
        // Undo any horizontal text-squeeze above on this reused Paint.
        paint.textScaleX = 1f
        val monochrome = toMonochrome(bitmap, widthDots, heightDots)
        // Only the packed copy is returned, so the ARGB bitmap is freed here.
        bitmap.recycle()
        return monochrome
    }

    // A rule: at least two characters, all the same one of '-', '=' or '_'.
    private fun isRule(text: String): Boolean =
        text.length > 1 && text[0].let { rule ->
            rule in "-=_" && text.all { ch -> ch == rule }
        }

    // Each Thai combining mark joins the cluster before it instead of
    // starting its own.
    private fun clustersOf(text: String): List<String> {
        // A mark that opens the text has no base and starts its own cluster.
        val clusters = mutableListOf<StringBuilder>()
        for (ch in text) {
            if (isThaiCombiningMark(ch) && clusters.isNotEmpty()) {
                clusters.last().append(ch)
            } else {
                clusters.add(StringBuilder().append(ch))
            }
        }
        return clusters.map { it.toString() }
    }

    // Thai above/below vowels and tone marks that attach to a base character.
    private fun isThaiCombiningMark(ch: Char): Boolean =
        ch == '\u0E31' || ch in '\u0E34'..'\u0E3A' || ch in '\u0E47'..'\u0E4E'

    // Fixed luminance threshold: a pixel darker than INK_THRESHOLD prints as a dot.
    private fun toMonochrome(bitmap: Bitmap, widthDots: Int, heightDots: Int): EscPosRaster.Bitmap {
        // Rows are padded to whole bytes: 100 dots need 13 bytes.
        val rowBytes = (widthDots + 7) / 8
        val bytes = ByteArray(rowBytes * heightDots)
        val pixels = IntArray(widthDots * heightDots)
        bitmap.getPixels(pixels, 0, widthDots, 0, 0, widthDots, heightDots)
        for (y in 0 until heightDots) {
            val rowOffset = y * rowBytes
            for (x in 0 until widthDots) {
                val p = pixels[y * widthDots + x]
                // The weights add up to 256, so shr 8 keeps luminance in 0..255, and white stays
                // 255.
                val luminance = ((p shr 16 and 0xFF) * 77 + (p shr 8 and 0xFF) * 151 + (p and 0xFF) * 28) shr 8
                if (luminance < INK_THRESHOLD) {
                    // Most significant bit first: x = 9 sets 0x40 in the row's second byte.
                    bytes[rowOffset + (x shr 3)] =
                        (bytes[rowOffset + (x shr 3)].toInt() or (0x80 ushr (x and 7))).toByte()
                }
            }
        }
        // Trim blank rows below the last inked row.
        var lastInkedRow = heightDots - 1
        while (lastInkedRow >= 0) {
            val start = lastInkedRow * rowBytes
            if ((start until start + rowBytes).any { bytes[it] != 0.toByte() }) break
            lastInkedRow--
        }
        // A line with no ink yields an empty bitmap, and every row counts as trimmed.
        if (lastInkedRow < 0) return EscPosRaster.Bitmap(0, 0, byteArrayOf(), heightDots)
        return EscPosRaster.Bitmap(widthDots, lastInkedRow + 1, bytes.copyOf(rowBytes * (lastInkedRow + 1)), heightDots - lastInkedRow - 1)
    }

    private companion object {
        const val INK_THRESHOLD = 160

        // "ก" (U+0E01 KO KAI), used to probe whether the fonts cover Thai.
        const val THAI_KO_KAI = "\u0E01"

        // Baseline position as a fraction of the row height.
        const val BASELINE_RATIO = 0.72f

        const val DEFAULT_LINE_HEIGHT_DOTS = 30

        const val TEXT_SIZE_DOTS = 21.0f

        // Height of a rule's centre above the baseline, as a fraction of the text size.
        const val RULE_HEIGHT_RATIO = 0.3f
    }
}
