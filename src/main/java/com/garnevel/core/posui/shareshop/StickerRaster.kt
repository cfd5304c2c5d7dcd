package com.garnevel.core.posui.shareshop

import com.garnevel.core.model.PaperSize
import com.garnevel.feature.printing.EscPosRaster

/**
 * Converts ARGB int pixels into the 1-bit raster the thermal printer expects. Pure JVM,
 * so callers only need to supply an `IntArray`.
 */
object StickerRaster {

    /** Sticker width in dots for a [size] label. */
    fun widthDots(size: PaperSize): Int = when (size) {
        // 80 mm and 76 mm stock share the widest raster of 576 dots.
        PaperSize.Thermal80, PaperSize.Thermal76 -> 576
        PaperSize.Thermal40 -> 288
        PaperSize.Thermal30 -> 192
        else -> 384  // all other sizes
    }

    /** Packed ARGB pixels ([width] x [height], row-major) → flat 1-bit MSB-left bitmap
     *  (1 = black). Luma < 128 prints black; transparent pixels are white. */
    fun monochrome(pixels: IntArray, width: Int, height: Int): EscPosRaster.Bitmap {
        // Each row is padded to whole bytes: width 100 gives stride 13, leaving 4 trailing bits
        // white.
        val stride = (width + 7) / 8
        val bits = ByteArray(stride * height)
        for (y in 0 until height) {
            val row = y * stride
            for (x in 0 until width) {
                val p = pixels[y * width + x]
                val a = (p ushr 24) and 0xFF
                if (a < 128) continue
                val r = (p ushr 16) and 0xFF
                val g = (p ushr 8) and 0xFF
                val b = p and 0xFF
                // Weights sum to 256, so shr 8 rescales to 0–255; pure white gives 255.
                val luma = (77 * r + 151 * g + 28 * b) shr 8
                // MSB-left packing: x = 9 sets bit 0x40 in byte 1 of the row.
                if (luma < 128) bits[row + (x shr 3)] = (bits[row + (x shr 3)].toInt() or (0x80 ushr (x and 7))).toByte()
            }
        }
        return EscPosRaster.Bitmap(width, height, bits)
    }
}
