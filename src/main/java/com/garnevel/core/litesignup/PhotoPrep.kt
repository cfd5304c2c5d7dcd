package com.garnevel.core.litesignup

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.garnevel.core.liteonline.ItemFiles
import com.garnevel.core.liteonline.ShopPictureFiles
import com.garnevel.core.signupkit.JpegBudget
import com.garnevel.core.signupkit.prepareJpeg
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Longest edge of a dish photo. */
const val DISH_PHOTO_EDGE = 1_600

const val MENU_PHOTO_EDGE = 3_000
const val LIST_PHOTO_EDGE = 2_000
/**
 * 8 MiB.
 */
const val MENU_PHOTO_MAX_BYTES = 8_388_608

/**
 * Turns a picked photo into cleaned JPEG bytes, its longer edge at most [maxEdge]
 * and its size at most [MENU_PHOTO_MAX_BYTES]. Null when the file cannot be prepared.
 */
fun prepareMenuPhoto(context: Context, uri: Uri, maxEdge: Int): ByteArray? =
    prepareJpeg(
        context,
        uri,
        JpegBudget(
            edges = listOf(maxEdge),
            maxBytes = MENU_PHOTO_MAX_BYTES,
        ),
    )

/** The copied dish photo's absolute path, or null when the file cannot be read. */
fun saveDishPhoto(context: Context, uri: Uri): String? {
    val bytes = prepareMenuPhoto(context, uri, DISH_PHOTO_EDGE) ?: return null
    val dir = File(context.filesDir, "litesignup").apply { mkdirs() }
    // A random name keeps each save from overwriting an earlier photo.
    val file = File(dir, "dish-${UUID.randomUUID()}.jpg")
    file.writeBytes(bytes)
    return file.absolutePath
}

/**
 * A cheap display thumbnail of a dish photo: the file decoded again sampled
 * down from disk, so the UI never blocks on the full-size bitmap. Null until it
 * lands, for a dish without one, and for a file that cannot be decoded.
 */
@Composable
fun rememberThumbnail(path: String?, px: Int = 240): State<ImageBitmap?> =
    produceState<ImageBitmap?>(null, path) {
        // A null path gives null without touching the disk.
        value = path?.let { p ->
            withContext(Dispatchers.IO) {
                runCatching {
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(p, bounds)
                    var sample = 1
                    // Doubles the sample while halving again keeps the longer edge at or above px;
                    // for 1600x1200 and 240 it stops at 4, giving 400x300.
                    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= px) {
                        sample *= 2
                    }
                    BitmapFactory.decodeFile(p, BitmapFactory.Options().apply { inSampleSize = sample })
                        ?.asImageBitmap()
                }.getOrNull()
            }
        }
    }

/** The copied menu photo's absolute path, or null when the file cannot be read. */
fun saveMenuPhoto(context: Context, uri: Uri): String? {
    val bytes = prepareMenuPhoto(context, uri, MENU_PHOTO_EDGE) ?: return null
    val dir = File(context.filesDir, "litesignup").apply { mkdirs() }
    val file = File(dir, "menu-${UUID.randomUUID()}.jpg")
    file.writeBytes(bytes)
    return file.absolutePath
}

/**
 * Any picked file onto its storage path: a photo is prepared like [saveDishPhoto],
 * any other supported file is copied byte for byte. An unsupported file, or one
 * reported as oversized, is returned without a path and without being read; one
 * found oversized while copying is returned without a path. Null when the file
 * cannot be read.
 */
fun copyListFile(context: Context, uri: Uri): CopiedFile? {
    val resolver = context.contentResolver
    var name = "list"
    var size = -1L
    // A failed or empty query is ignored, leaving the name "list" and the size unknown.
    runCatching {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { c ->
                if (c.moveToFirst()) {
                    name = c.getString(0) ?: name
                    if (!c.isNull(1)) size = c.getLong(1)
                }
            }
    }

    // An unsupported type returns an empty path, and an unknown size is reported as 0.
    val mime = ItemFiles.contentType(name, resolver.getType(uri)) ?: return CopiedFile(
        name = name,
        path = "",
        bytes = size.coerceAtLeast(0L),
        contentType = null,
    )
    // Only a file bigger than 10 MiB is refused.
    if (size > 10_485_760L) return CopiedFile(name, "", size, mime)

    val dir = File(context.filesDir, "litesignup").apply { mkdirs() }

    if (ItemFiles.isPhoto(mime)) {
        // At 2000 this is below MENU_PHOTO_EDGE, so large pixel counts are not allowed for list
        // photos.
        val bytes = prepareMenuPhoto(context, uri, LIST_PHOTO_EDGE) ?: return null
        val file = File(dir, "list-${UUID.randomUUID()}.jpg")
        file.writeBytes(bytes)
        return CopiedFile(name, file.absolutePath, bytes.size.toLong(), "image/jpeg")
    }
    // Falls back to "bin" when the name has no dot; the extension is cut to 5 characters.
    val ext = name.substringAfterLast('.', "bin").take(5)
    val file = File(dir, "list-${UUID.randomUUID()}.$ext")
    val copied = runCatching {
        resolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { out ->
                val buf = ByteArray(8_192)
                var total = 0L
                while (total <= 10_485_760L) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    total += n
                }
                total
            }
        }
    }.getOrNull()
    if (copied != null && copied > 10_485_760L) {
        file.delete()
        return CopiedFile(name, "", copied, mime)
    }
    // The reported size is the number of bytes copied, not the queried size; a stream that cannot
    // be opened returns null.
    return copied?.let { CopiedFile(name, file.absolutePath, copied, mime) }
}

/** A settled sign-up file, with a fresh name for every save. */
private fun writeSignUpFile(context: Context, prefix: String, bytes: ByteArray): String {
    val dir = File(context.filesDir, "litesignup").apply { mkdirs() }
    val file = File(dir, "$prefix-${UUID.randomUUID()}.webp")
    file.writeBytes(bytes)
    return file.absolutePath
}

/** An unedited logo source as a WebP file on this device. */
fun saveLogoSource(context: Context, uri: Uri): String? =
    ShopPictureFiles.prepareWebp(context, uri)?.let { writeSignUpFile(context, "logo-src", it) }

/** A shop photo as WebP. */
fun saveShopPhoto(context: Context, uri: Uri): String? =
    ShopPictureFiles.prepareWebp(context, uri)?.let { writeSignUpFile(context, "front", it) }

/** The fitted logo rendered from the source file. */
fun saveFittedLogo(
    context: Context,
    sourcePath: String,
    zoom: Float,
    panX: Float,
    panY: Float,
    background: Int,
): String? {
    // Recycled in finally so the decoded bitmap is freed even when rendering or writing throws.
    val source = BitmapFactory.decodeFile(sourcePath) ?: return null
    return try {
        writeSignUpFile(
            context,
            "logo",
            ShopPictureFiles.renderLogo(
                source,
                zoom,
                panX,
                panY,
                background,
            ),
        )
    } finally {
        source.recycle()
    }
}
