package com.garnevel.quickreceive.photo

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.util.UUID

/**
 * The photos taken or picked for new vendor items. They live in one app-private folder until the
 * item is created (the photo is uploaded with it) or the draft is dropped; [sweep] clears the
 * ones no draft holds any more.
 */
object VendorItemPhotos {
    /** Largest photo accepted: the server takes at most 8 MiB per product photo. */
    const val MAX_BYTES: Long = 8L * 1024 * 1024

    /** Longest edge of a thumbnail. */
    private const val THUMBNAIL_EDGE_PX = 320

    private fun dir(context: Context): File =
        File(context.filesDir, "vendor-item-photos").apply { mkdirs() }

    /** A fresh file in the photo folder, named after the item it is for. */
    fun newPhotoFile(context: Context, productId: UUID): File =
        File(dir(context), "$productId-${UUID.randomUUID()}.jpg")

    /**
     * Copies the picked image at [uri] into [target]. False, with nothing left behind, when it
     * can't be read, is empty or is larger than [MAX_BYTES].
     */
    fun copyBounded(resolver: ContentResolver, uri: Uri, target: File): Boolean {
        val copied = runCatching {
            resolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { output ->
                    var total = 0L
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        if (total > MAX_BYTES) return@use false
                        output.write(buffer, 0, read)
                    }
                    total > 0
                }
            } ?: false
        }.getOrDefault(false)
        if (!copied) target.delete()
        return copied
    }

    /** A small bitmap of the photo at [path], or null when it can't be decoded. */
    fun thumbnail(path: String): ImageBitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= THUMBNAIL_EDGE_PX) sample *= 2
        val bitmap: Bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        return bitmap.asImageBitmap()
    }

    /** The upload type of a photo file, from its extension. */
    fun mimeTypeOf(file: File): String = when (file.extension.lowercase()) {
        "png" -> "image/png"
        "webp" -> "image/webp"
        else -> "image/jpeg"
    }

    /** Deletes [path] when it is one of this folder's photos; any other path is left alone. */
    fun deleteIfOwned(context: Context, path: String) {
        val file = File(path)
        if (file.parentFile?.canonicalPath == dir(context).canonicalPath) file.delete()
    }

    /** Deletes every photo in the folder whose path is not in [keep]. */
    fun sweep(context: Context, keep: Collection<String>) {
        val kept = keep.mapNotNull { runCatching { File(it).canonicalPath }.getOrNull() }.toSet()
        dir(context).listFiles()?.forEach { file ->
            if (file.canonicalPath !in kept) runCatching { file.delete() }
        }
    }
}
