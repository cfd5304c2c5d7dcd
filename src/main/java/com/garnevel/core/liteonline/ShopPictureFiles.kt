/*
 * Turns a picture URI read through the content resolver, or an already decoded bitmap, into WebP
 * bytes, with every size and placement taken from ShopPictureMath. decode is the shared front end:
 * it opens the URI up to three times (bounds, sampled pixels, EXIF orientation), then applies
 * scale and rotation in one matrix pass. prepareWebp and prepareSquareWebp build on decode and
 * encode its result, while renderLogo draws a caller-supplied bitmap onto a fixed square canvas.
 * Intermediate bitmaps are recycled once encoded, so these callers receive only bytes.
 */
package com.garnevel.core.liteonline

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Decoding, rotating and encoding of shop pictures; the sizes come from
 * [ShopPictureMath].
 */
public object ShopPictureFiles {
    /**
     * [Bitmap.CompressFormat.WEBP_LOSSY] from API 30; older versions only have
     * [Bitmap.CompressFormat.WEBP].
     */
    @Suppress("DEPRECATION")
    public fun webpFormat(): Bitmap.CompressFormat =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Bitmap.CompressFormat.WEBP_LOSSY
        } else {
            Bitmap.CompressFormat.WEBP
        }

    /**
     * Quality 80 in whichever WebP format webpFormat picks; the bitmap is not recycled here, so
     * callers do that.
     */
    public fun encodeWebp(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(webpFormat(), 80, out)
        return out.toByteArray()
    }

    /**
     * Decodes with `inSampleSize` first, then scales to the size
     * [ShopPictureMath.shrinkSize] gives and applies the EXIF rotation.
     * Null when the stream cannot be opened or the bytes are not an image.
     */
    public fun decode(
        context: Context,
        uri: Uri,
        maxEdge: Int = 1600,
    ): Bitmap? {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This bounds-only pass fills just outWidth and outHeight; errors are swallowed, so an
        // unreadable URI or non-image leaves no positive size and the next line returns null.
        runCatching { resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) } }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Each pass opens a fresh stream because a decoded stream has been consumed.
        val sample = ShopPictureMath.sampleSize(bounds.outWidth, bounds.outHeight, maxEdge)
        val sampled =
            resolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(
                    stream,
                    null,
                    BitmapFactory.Options().apply { inSampleSize = sample },
                )
            } ?: return null
        // A failed rotation read is not a failed picture; it is kept unrotated.
        val degrees = runCatching { resolver.openInputStream(uri)?.use { rotationOf(it) } ?: 0 }.getOrDefault(0)
        val (w, h) = ShopPictureMath.shrinkSize(sampled.width, sampled.height, maxEdge)
        // Aspect is kept, so one factor from the widths serves both axes: if shrinkSize gives 1600
        // for a 2000-wide bitmap, scale is 0.8.
        val scale = if (w != sampled.width) w.toFloat() / sampled.width else 1f
        // Nothing to change, so the sampled bitmap is returned without a copy.
        if (scale == 1f && degrees == 0) return sampled
        val matrix =
            Matrix().apply {
                if (scale != 1f) postScale(scale, scale)
                // Scale is applied before rotation; createBitmap with a matrix sizes the result to
                // the transformed bounds, so no translation is needed after rotating.
                if (degrees != 0) postRotate(degrees.toFloat())
            }
        val out = Bitmap.createBitmap(sampled, 0, 0, sampled.width, sampled.height, matrix, true)
        // createBitmap can hand back its input unchanged, and recycling it then would ruin the
        // returned bitmap.
        if (out !== sampled) sampled.recycle()
        return out
    }

    /** Decode → orient → encode, recycling each stage as it is done with. */
    public fun prepareWebp(
        context: Context,
        uri: Uri,
        maxEdge: Int = 1600,
    ): ByteArray? = decode(context, uri, maxEdge)?.let { bitmap -> try { encodeWebp(bitmap) } finally { bitmap.recycle() } }

    /** Centre square, per [ShopPictureMath.centreSquare]. */
    public fun prepareSquareWebp(
        context: Context,
        uri: Uri,
        edge: Int = 1024,
    ): ByteArray? {
        // Decoded with decode's default longest edge.
        val bitmap = decode(context, uri) ?: return null
        val (x, y, side) = ShopPictureMath.centreSquare(bitmap.width, bitmap.height)
        val cropped = Bitmap.createBitmap(bitmap, x, y, side, side)
        // Only shrinks: a 1200-pixel square becomes 1024 by 1024, while a 900-pixel one keeps its
        // size.
        val scaled = if (side > edge) Bitmap.createScaledBitmap(cropped, edge, edge, true) else cropped
        return try {
            encodeWebp(scaled)
        } finally {
            // Identity checks make each distinct bitmap recycled exactly once, even when
            // createBitmap returned its input.
            if (scaled !== cropped) scaled.recycle()
            if (cropped !== bitmap) cropped.recycle()
            bitmap.recycle()
        }
    }

    /**
     * Renders [source] into an [edge]-sized square painted [background], drawn
     * where [ShopPictureMath.imageRect] puts it for [zoom], [panX] and [panY].
     */
    public fun renderLogo(
        source: Bitmap,
        zoom: Float,
        panX: Float,
        panY: Float,
        background: Int,
        edge: Int = 1024,
    ): ByteArray {
        val out = Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(background)
        val rect = ShopPictureMath.imageRect(source.width, source.height, zoom, panX, panY)
        // rect holds left, top, width and height as fractions of the square, so with edge 1024 a
        // rect of 0.1, 0.2, 0.8, 0.6 gives 102.4, 204.8, 921.6, 819.2.
        val dest =
            RectF(
                rect[0] * edge,
                rect[1] * edge,
                (rect[0] + rect[2]) * edge,
                (rect[1] + rect[3]) * edge,
            )
        // A null source rect draws the whole bitmap, and filtering smooths its scaling into dest.
        canvas.drawBitmap(source, null, dest, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        return try {
            encodeWebp(out)
        } finally {
            // Only the canvas bitmap is recycled; source stays with the caller.
            out.recycle()
        }
    }

    /**
     * Only the three plain rotation tags map to degrees; missing, mirrored or transposed
     * orientations give 0.
     */
    private fun rotationOf(stream: InputStream): Int =
        when (ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
}
