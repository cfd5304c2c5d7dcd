package com.garnevel.core.signupkit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException

/**
 * Decode-orientation-resize-compress: [uri]'s longest edge is sampled
 * down toward the budget's first edge, rotated upright and scaled,
 * then encoded at falling edges and qualities until it fits
 * [JpegBudget.maxBytes].
 *
 * Null = the uri could not be opened, did not decode at all, or
 * compression failed.
 *
 * @throws FileNotFoundException from the content resolver when [uri]
 *   cannot be opened.
 */
@Throws(FileNotFoundException::class)
fun prepareJpeg(context: Context, uri: Uri, budget: JpegBudget): ByteArray? {
    val resolver = context.contentResolver
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // Bounds-only pass. A stream that fails to open or decode leaves outWidth/outHeight
    // non-positive, so the next line returns null.
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

    // Reopened because the bounds pass consumed the first stream.
    val source = resolver.openInputStream(uri)?.use { input ->
        BitmapFactory.decodeStream(
            input,
            null,
            BitmapFactory.Options().apply {
                // Sample toward the first edge; the exact resize happens below.
                inSampleSize = photoSampleSize(
                    bounds.outWidth, bounds.outHeight, budget.edges.first(),
                )
                // RGB_565 uses half the memory of ARGB_8888 and drops alpha.
                if (budget.decodeRgb565) inPreferredConfig = Bitmap.Config.RGB_565
            },
        )
    } ?: return null

    // A gallery/camera JPEG usually stores its shoot rotation in EXIF
    // rather than in the pixels; unreadable EXIF counts as no rotation.
    val rotation = runCatching {
        resolver.openInputStream(uri)?.use { ExifInterface(it).rotationDegrees } ?: 0
    }.getOrDefault(0)

    var sized = source
    // 0 matches no edge, so the first encode always builds the sized bitmap. Later qualities at
    // the same edge reuse it.
    var sizedFor = 0
    return try {
        shrinkToBudget(budget) { edge, quality ->
            if (edge != sizedFor) {
                // Only the previous scaled copy is recycled, never the decoded source.
                if (sized !== source) sized.recycle()
                sized = source
                val longest = maxOf(source.width, source.height)
                val scale = if (longest > edge) edge.toFloat() / longest else 1f
                if (scale != 1f || rotation != 0) {
                    val matrix = Matrix()
                    if (scale != 1f) {
                        // Each axis keeps at least one pixel. For 4000×3 to edge 1000, height
                        // becomes 3×max(0.25, 1/3) = 1.
                        matrix.postScale(
                            maxOf(scale, 1f / source.width),
                            maxOf(scale, 1f / source.height),
                        )
                    }
                    // Rotation is applied after scaling, so the scale factors refer to the
                    // unrotated axes.
                    if (rotation != 0) matrix.postRotate(rotation.toFloat())
                    sized = Bitmap.createBitmap(
                        source, 0, 0, source.width, source.height, matrix, true,
                    )
                }
                sizedFor = edge
            }
            ByteArrayOutputStream().use { out ->
                if (sized.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                    out.toByteArray()
                } else {
                    null
                }
            }
        }
    } finally {
        // Runs even when encoding throws. The returned bytes do not need either bitmap.
        if (sized !== source) sized.recycle()
        source.recycle()
    }
}

/**
 * The decode sample for a [width]×[height] read aimed at [maxEdge]:
 * the largest power of two at which the longest edge still stays at
 * least [maxEdge] (1 when it is already smaller).
 */
fun photoSampleSize(width: Int, height: Int, maxEdge: Int): Int {
    var sample = 1
    val longest = maxOf(width, height)
    // For longest 4000 and maxEdge 1000, sample becomes 4, giving 1000.
    while (longest / sample / 2 >= maxEdge) sample *= 2
    return sample
}

/**
 * The shrink loop, pure over its [encode]r: `encode(edge, quality)`
 * returns the JPEG of the source sized to [edge] compressed at
 * [quality], or null when compression failed. The loop walks the
 * tiers and returns the first attempt that fits; at the floor it keeps
 * the last attempt when [JpegBudget.keepLastAttempt] and gives up
 * otherwise.
 */
fun shrinkToBudget(budget: JpegBudget, encode: (edge: Int, quality: Int) -> ByteArray?): ByteArray? {
    var last: ByteArray? = null
    for (edge in budget.edges) {
        for (quality in budget.qualities) {
            // A failed compression stops every remaining tier.
            val bytes = encode(edge, quality) ?: return null
            last = bytes
            if (bytes.size <= budget.maxBytes) return bytes
        }
    }
    return if (budget.keepLastAttempt) last else null
}
