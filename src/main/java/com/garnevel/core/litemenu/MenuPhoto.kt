package com.garnevel.core.litemenu

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Photo prep: decodes a camera file or a gallery [Uri] with down-sampling, scales it
 * to fit [MAX_EDGE], and returns JPEG bytes.
 */
object MenuPhoto {

    private const val MAX_EDGE = 2000
    private const val QUALITY = 85

    /** Photo from a saved camera [file], or null if it isn't a decodable image. */
    fun fromFile(file: File): ByteArray? =
        encode { opts -> BitmapFactory.decodeFile(file.absolutePath, opts) }

    /** Photo from a gallery [uri], or null if it isn't a decodable image. */
    fun fromUri(context: Context, uri: Uri): ByteArray? =
        encode { opts ->
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        }

    private fun encode(decode: (BitmapFactory.Options) -> android.graphics.Bitmap?): ByteArray? =
        runCatching {
            // This pass reads only the size. An undecodable source leaves the size at -1, so
            // longEdge is not positive and the result is null.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            decode(bounds)
            val longEdge = maxOf(bounds.outWidth, bounds.outHeight)
            if (longEdge <= 0) return null

            var sample = 1
            // Picks the largest power of two that keeps the long edge at or above MAX_EDGE. For
            // example, 9000 px gives sample 4, which decodes at 2250, and the later scale brings
            // that down to 2000.
            while (longEdge / (sample * 2) >= MAX_EDGE) sample *= 2

            val bitmap = decode(BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
            // A scale of 1 or more means the image already fits, so it is never upscaled.
            val scale = MAX_EDGE.toFloat() / maxOf(bitmap.width, bitmap.height)
            val scaled = if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * scale).toInt().coerceAtLeast(1),
                    (bitmap.height * scale).toInt().coerceAtLeast(1),
                    /* filter = */ true,
                )
            } else bitmap

            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)
            // Guards against recycling twice if both names hold the same bitmap.
            if (scaled !== bitmap) scaled.recycle()
            bitmap.recycle()
            out.toByteArray().takeIf { it.isNotEmpty() }
        }.getOrNull()
}
