package com.garnevel.core.liteui.photo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/**
 * Android-platform math for the photo crop: output sizing, cover scale, offset clamping,
 * rendering, and bounded decode / JPEG encode.
 */
object PhotoCropMath {

    /** Default longest edge for decoded and rendered bitmaps; bigger sources are scaled down. */
    const val MAX_OUTPUT_EDGE = 1600
    const val DEFAULT_JPEG_QUALITY = 88

    /** Bounds for the user's scale, relative to the cover scale. */
    const val MIN_SCALE = 0.5f
    const val MAX_SCALE = 6f

    /** Output bitmap dimensions for a given aspect, never exceeding [maxEdge]. */
    fun outputDimensions(sourceWidth: Int, sourceHeight: Int, aspect: PhotoAspect, maxEdge: Int = MAX_OUTPUT_EDGE): Pair<Int, Int> {
        val longEdge = maxEdge.coerceAtLeast(1)
        val baseMax = maxOf(sourceWidth, sourceHeight).coerceAtLeast(1)
        // Never upscales: the long edge is the smaller of the source's long edge and the limit.
        val outLong = minOf(longEdge, baseMax)
        return when (aspect) {
            PhotoAspect.Square -> outLong to outLong
            PhotoAspect.FourByThree -> {
                val h = (outLong / aspect.ratio).roundToInt().coerceAtLeast(1)
                // A ratio below 1 would make h longer than outLong, so h is capped at longEdge.
                outLong to minOf(h, longEdge)
            }
        }
    }

    /**
     * Minimum scale that lets the (rotated) source cover a [frameWidth]x[frameHeight] frame with
     * no empty space — i.e. "must cover" so the crop is always full of photo, never white.
     */
    fun computeCoverScale(
        sourceWidth: Int,
        sourceHeight: Int,
        frameWidth: Float,
        frameHeight: Float,
        quarterTurns: Int = 0,
    ): Float {
        // Degenerate sizes return 1 to avoid dividing by zero.
        if (sourceWidth <= 0 || sourceHeight <= 0 || frameWidth <= 0f || frameHeight <= 0f) return 1f
        // Odd quarter turns swap the axes; a negative odd count also gives a nonzero remainder, so
        // it swaps too.
        val swapped = (quarterTurns % 2 != 0)
        val effW = if (swapped) sourceHeight.toFloat() else sourceWidth.toFloat()
        val effH = if (swapped) sourceWidth.toFloat() else sourceHeight.toFloat()
        return maxOf(frameWidth / effW, frameHeight / effH)
    }

    /** Clamp each offset axis to half the frame, or half the scaled frame if that is larger. */
    fun clampOffset(
        offsetX: Float,
        offsetY: Float,
        frameWidth: Float,
        frameHeight: Float,
        scale: Float,
    ): Pair<Float, Float> {
        // At scale 1 or below the bound is half the frame.
        val maxX = maxOf(frameWidth * 0.5f, frameWidth * 0.5f * scale)
        val maxY = maxOf(frameHeight * 0.5f, frameHeight * 0.5f * scale)
        return offsetX.coerceIn(-maxX, maxX) to offsetY.coerceIn(-maxY, maxY)
    }

    /**
     * Render the final bitmap: the source centered, scaled by `must-cover * userScale`, rotated by
     * `quarterTurns`, translated by the user's offset, and clipped to the chosen [aspect].
     *
     * The user offset (pixels in the *preview* frame) is mapped into the output frame so the crop
     * matches whatever the preview showed, regardless of preview pixel density.
     */
    fun renderFitted(
        source: Bitmap,
        aspect: PhotoAspect,
        transform: PhotoTransform,
        frameWidth: Float,
        frameHeight: Float,
        maxEdge: Int = MAX_OUTPUT_EDGE,
        backgroundArgb: Int = 0xFFFBF7F0.toInt(),
    ): Bitmap {
        val (outW, outH) = outputDimensions(source.width, source.height, aspect, maxEdge)
        val out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(backgroundArgb)

        // A non-positive preview frame falls back to the output size, making the offset ratio 1.
        val fw = if (frameWidth > 0f) frameWidth else outW.toFloat()
        val fh = if (frameHeight > 0f) frameHeight else outH.toFloat()

        // Cover is computed against the output size, so the output is filled whatever the preview
        // size was.
        val cover = computeCoverScale(source.width, source.height, outW.toFloat(), outH.toFloat(), transform.quarterTurns)
        val finalScale = cover * transform.scale

        // Scale the preview-pixel offset into output pixels.
        val offsetOutX = transform.offsetX * (outW.toFloat() / fw)
        val offsetOutY = transform.offsetY * (outH.toFloat() / fh)

        // The post-ops apply in order: centering first, so rotation and scale pivot on the source
        // center.
        val matrix = Matrix().apply {
            // Move source origin to center, apply rotation+scale around it, then place at out-center.
            postTranslate(-source.width / 2f, -source.height / 2f)
            postRotate(transform.totalRotationDegrees)
            postScale(finalScale, finalScale)
            postTranslate(outW / 2f + offsetOutX, outH / 2f + offsetOutY)
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        canvas.drawBitmap(source, matrix, paint)
        return out
    }

    /**
     * Decode the raw bytes into a bitmap subsampled so the longest edge stays within [maxEdge]
     * (keeps memory bounded on big camera photos). Fail-soft on corrupt data.
     */
    fun decodeBounded(bytes: ByteArray, maxEdge: Int = MAX_OUTPUT_EDGE): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val longEdge = maxOf(bounds.outWidth, bounds.outHeight)
        // A failed bounds decode leaves non-positive sizes, which yields null.
        if (longEdge <= 0) return@runCatching null
        var sample = 1
        // Doubles the sample only while the decode would still be at least maxEdge on its long
        // edge, so subsampling never undershoots. Example: 4000 px with maxEdge 1600 gives sample
        // 2, a 2000 px decode, then 0.8 scaling to 1600.
        while (longEdge / (sample * 2) >= maxEdge) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return@runCatching null
        // Subsample decode is power-of-two; finish with a precise downscale to maxEdge.
        val cur = maxOf(bmp.width, bmp.height)
        val scale = maxEdge.toFloat() / cur.toFloat()
        if (scale < 1f) {
            val w = (bmp.width * scale).roundToInt().coerceAtLeast(1)
            val h = (bmp.height * scale).roundToInt().coerceAtLeast(1)
            val scaled = Bitmap.createScaledBitmap(bmp, w, h, true)
            // createScaledBitmap can return the same instance, so the source is recycled only when
            // a new bitmap was made.
            if (scaled !== bmp) bmp.recycle()
            scaled
        } else bmp
    }.getOrNull()

    /** Encode to JPEG bytes, with the quality clamped to 50..100. */
    fun encodeJpeg(bitmap: Bitmap, quality: Int = DEFAULT_JPEG_QUALITY): ByteArray {
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(50, 100), baos)
        return baos.toByteArray()
    }
}
