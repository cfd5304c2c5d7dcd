package com.garnevel.core.setupui

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer

/**
 * ZXing decoder for the QR codes this app reads.
 *
 * Each [LuminanceSource] is read with a `MultiFormatReader` restricted to QR codes, first through a
 * `HybridBinarizer`, then through a `GlobalHistogramBinarizer`, and the same again on the inverted
 * luminance.
 *
 * Camera frames arrive as a Y plane whose `rowStride` may exceed `width` — [packRows] compacts it
 * before reading to satisfy ZXing's `buffer length == width * height`.
 */
object QrDecoder {

    private val hints: Map<DecodeHintType, Any> = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
    )

    /**
     * Decodes a single QR code present in a Y plane of [width] × [height] px.
     *
     * Attempts a **center crop** (80%) BEFORE the full frame: at distance the QR code occupies a
     * small fraction of the frame. If the crop fails or is too small, the full frame is read.
     */
    fun decodeLuminance(plane: ByteArray, width: Int, height: Int, rowStride: Int): String? {
        if (width <= 0 || height <= 0) return null
        val bytes = packRows(plane, width, height, rowStride) ?: return null

        // Center crop (80%), only when it is at least 120px wide.
        val cropSize = (minOf(width, height) * 0.8f).toInt()
        if (cropSize >= 120) {
            val left = (width - cropSize) / 2
            val top = (height - cropSize) / 2
            decode(PlanarYUVLuminanceSource(bytes, width, height, left, top, cropSize, cropSize, false))
                ?.let { return it }
        }

        // Full frame
        return decode(PlanarYUVLuminanceSource(bytes, width, height, 0, 0, width, height, false))
    }

    /**
     * Decodes a QR code in a bitmap of arbitrary dimensions, reading the full frame.
     */
    fun decodeBitmap(bitmap: Bitmap): String? {
        val w = bitmap.width
        val h = bitmap.height
        if (w <= 0 || h <= 0) return null

        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        return decode(RGBLuminanceSource(w, h, pixels))
    }

    /**
     * Decode chain for a [LuminanceSource]:
     *  1. hybrid binarizer (local adaptive contrast) with original luminance;
     *  2. global binarizer with original luminance;
     *  3. hybrid binarizer with inverted luminance (dark-cell QR codes);
     *  4. global binarizer with inverted luminance.
     *
     * Any exception from the ZXing core is intercepted per attempt and treated as "not detected in
     * this frame".
     */
    private fun decode(source: LuminanceSource): String? =
        readOrNull(source) ?: readOrNull(source.invert())

    private fun readOrNull(source: LuminanceSource): String? =
        read(BinaryBitmap(HybridBinarizer(source))) ?: read(BinaryBitmap(GlobalHistogramBinarizer(source)))

    private fun read(bitmap: BinaryBitmap): String? = runCatching {
        val reader = MultiFormatReader()
        reader.setHints(hints)
        reader.decodeWithState(bitmap)?.text
    }.getOrNull()?.takeIf { it.isNotBlank() }

    /**
     * Converts a plane with rows separated by [rowStride] into a tightly packed byte array
     * ([width] bytes per row) that satisfies ZXing's `buffer.length == width * height`.
     * When [rowStride] == [width], returns the same array — no copy.
     * Returns null if the plane is too small for the declared dimensions.
     */
    private fun packRows(plane: ByteArray, width: Int, height: Int, rowStride: Int): ByteArray? {
        if (rowStride == width) {
            if (plane.size < width * height) return null
            return plane
        }
        if (rowStride < width) return null
        // The last row only needs [width] bytes, not a full [rowStride].
        if (plane.size < (height - 1) * rowStride + width) return null
        val out = ByteArray(width * height)
        for (row in 0 until height) {
            System.arraycopy(plane, row * rowStride, out, row * width, width)
        }
        return out
    }
}
