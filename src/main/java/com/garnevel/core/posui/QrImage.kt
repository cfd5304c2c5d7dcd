/*
 * Encodes a string as a QR code with ZXing and shows it as a Compose image. The composable caches
 * the bitmap by content and size, so recomposition reuses it. encodeQr maps ZXing's bit matrix to
 * black and white ARGB pixels.
 */
package com.garnevel.core.posui

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Renders [content] as a QR bitmap, generated locally via ZXing and
 * re-encoded only when [content] or [sizePx] changes.
 */
@Composable
fun QrImage(content: String, modifier: Modifier = Modifier, sizePx: Int = 512) {
    val bitmap = remember(content, sizePx) { encodeQr(content, sizePx) }
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = "Payment QR",
        modifier = modifier,
    )
}

internal fun encodeQr(content: String, size: Int): Bitmap {
    val hints = mapOf(
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        EncodeHintType.MARGIN to 1,
    )
    // Uses medium error correction and a one-module quiet zone.
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
    val w = matrix.width
    val h = matrix.height
    val pixels = IntArray(w * h)
    for (y in 0 until h) {
        val row = y * w
        for (x in 0 until w) {
            // Pixels are stored row by row, so with w = 512 the cell at x = 3, y = 2 lands at
            // index 1027; set modules are black.
            pixels[row + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
        }
    }
    // Passing stride w copies the whole array, starting at offset 0, into the bitmap.
    return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, w, 0, 0, w, h) }
}
