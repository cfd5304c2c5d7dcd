package com.garnevel.core.khaimedia

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri

/**
 * The body of [GalleryLoadTask]: the two-pass sampled decode + JPEG re-encode
 * of a gallery [uri].
 */
internal class GalleryDecodeBlock(private val context: Context, private val uri: Uri) {
    operator fun invoke(): ByteArray? {
        val resolver = context.contentResolver

        // 1. Bounds pass — read dimensions only, no pixel allocation.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }

        val longEdge = maxOf(bounds.outWidth, bounds.outHeight)
        // A null stream leaves both dimensions at 0 and an undecodable one sets them to -1, so
        // either case returns here.
        if (longEdge <= 0) return null

        // Power-of-two sample so the long edge lands at or under 3200 px.
        var sample = 1
        // For example, 8000 px: 8000 and 4000 exceed 3200, and 8000/4 = 2000 stops the loop at
        // sample 4.
        while (longEdge / sample > 3200) sample *= 2

        // 2. Decode the pixels at the chosen sample, then normalise to JPEG.
        val pixels = BitmapFactory.Options().apply { inSampleSize = sample }
        val bitmap = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, pixels) }
        return bitmap?.let(::mediaJpeg)
    }
}
