package com.garnevel.core.stockops.parcel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

/**
 * Files behind the parcel photos: camera targets in the app cache, gallery copies, downscaling to
 * an upload size and thumbnails for the strip on the parcel page.
 */
object ParcelPhotoCapture {
    /** Longest edge a kept photo is scaled down to. */
    private const val MAX_EDGE_PX = 1600

    /** Longest edge of a thumbnail. */
    private const val THUMBNAIL_EDGE_PX = 240

    /** Largest gallery file copied, in bytes. */
    private const val MAX_COPY_BYTES = 20L * 1024 * 1024

    private fun dir(context: Context): File =
        File(context.cacheDir, "parcel-photos").apply { mkdirs() }

    /** A fresh, empty target file for the camera. */
    fun newPhotoFile(context: Context): File = File(dir(context), "parcel-${UUID.randomUUID()}.jpg")

    /** The content URI the camera writes [file] through (the app's FileProvider). */
    fun uriFor(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

    /** True when [file] exists and holds something. */
    fun isUsable(file: File?): Boolean = file != null && file.isFile && file.length() > 0L

    /** Rewrites [file] as a JPEG no longer than [MAX_EDGE_PX] on its longest edge. */
    fun downscale(file: File) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        val longest = maxOf(bounds.outWidth, bounds.outHeight)
        // An undecodable file or one already small enough is left as it is.
        if (longest <= MAX_EDGE_PX) return
        val bitmap = decodeScaled(file, MAX_EDGE_PX) ?: return
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        bitmap.recycle()
    }

    /** Copies a picked gallery image into the photo folder, downscaled; null when it can't be read. */
    fun copyFromGallery(context: Context, uri: Uri): File? {
        val target = newPhotoFile(context)
        val copied = runCatching {
            context.contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { output ->
                    var total = 0L
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        if (total > MAX_COPY_BYTES) return@use false
                        output.write(buffer, 0, read)
                    }
                    true
                }
            } ?: false
        }.getOrDefault(false)
        if (!copied || !isUsable(target)) {
            target.delete()
            return null
        }
        runCatching { downscale(target) }
        return target
    }

    /** A small bitmap of the photo at [path], or null when it can't be decoded. */
    fun thumbnail(path: String): ImageBitmap? =
        decodeScaled(File(path), THUMBNAIL_EDGE_PX)?.asImageBitmap()

    private fun decodeScaled(file: File, edge: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= edge) sample *= 2
        val decoded = BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return null
        val longest = maxOf(decoded.width, decoded.height)
        if (longest <= edge) return decoded
        val ratio = edge.toFloat() / longest
        val scaled = Bitmap.createScaledBitmap(
            decoded,
            (decoded.width * ratio).toInt().coerceAtLeast(1),
            (decoded.height * ratio).toInt().coerceAtLeast(1),
            true,
        )
        if (scaled !== decoded) decoded.recycle()
        return scaled
    }
}
