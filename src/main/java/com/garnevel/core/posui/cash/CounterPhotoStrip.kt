package com.garnevel.core.posui.cash

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.garnevel.core.posui.R
import com.garnevel.core.posui.automationId
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/** Maximum number of photos the strip accepts. */
const val MAX_PHOTOS = 5

// Cache subdirectory that holds counter photos.
private const val COUNTER_PHOTO_DIR = "cash-photos"

/** Where counter evidence-photo files are stored (the app cache). */
private fun photoDir(context: Context): File =
    File(context.cacheDir, COUNTER_PHOTO_DIR).also { it.mkdirs() }

/** A new, empty JPEG target file for [prefix]. */
fun newCounterPhotoFile(context: Context, prefix: String): File =
    File(photoDir(context), "$prefix-${UUID.randomUUID()}.jpg")

/** FileProvider content URI for [file]. */
fun counterPhotoUri(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

/**
 * Copies a gallery [uri] into the counter photo cache and returns the local file, or null
 * if it cannot be read, the copy fails or the result is empty.
 */
fun copyIntoCounterCache(
    context: Context,
    uri: Uri,
    prefix: String,
): File? = runCatching {
    // A read failure, a failed copy or an exception from downscaleInPlace is caught by runCatching
    // and yields null.
    val dest = newCounterPhotoFile(context, prefix)
    // Because runCatching is inline, this return exits copyIntoCounterCache itself with null. No
    // file exists yet: dest is only a path until outputStream() creates it.
    val input = context.contentResolver.openInputStream(uri) ?: return null
    input.use { stream ->
        dest.outputStream().use { output -> stream.copyTo(output) }
    }
    // Shrink the copied image in place.
    downscaleInPlace(dest)
    // A zero-length result gives null, so callers never receive an empty photo file.
    dest.takeIf { it.length() > 0L }
}.getOrNull()

/**
 * Photo row for the cash-count flows. Up to [MAX_PHOTOS] photos; remove via the close chip;
 * capture via the add item; gallery via the picker button. Thumbnails come from [decodeThumbnail].
 */
@Composable
fun CounterPhotoStrip(
    photos: List<String>,
    title: String,
    addAutomationId: String,
    pickAutomationId: String,
    onRemove: (String) -> Unit,
    onCapture: () -> Unit,
    onPick: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, style = MaterialTheme.typography.labelLarge)
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 84.dp),
        ) {
            // Paths are the item keys, so photos must not hold duplicates or the literal "add",
            // which the add tile uses as its key. A repeated key makes LazyRow throw.
            items(photos, key = { it }) { path ->
                Box(Modifier.size(80.dp), contentAlignment = Alignment.TopStart) {
                    // Decoded once per path and shared by both branches below.
                    val thumb = remember(path) { decodeThumbnail(path) }
                    // When a thumbnail cannot be decoded, a plain tile of the same size and shape
                    // keeps the row aligned, and the photo can still be removed.
                    if (thumb != null) {
                        Image(
                            thumb, contentDescription = null,
                            modifier = Modifier
                                .size(80.dp)
                                .border(
                                    1.dp,
                                    MaterialTheme.colorScheme.outlineVariant,
                                    RoundedCornerShape(10.dp),
                                ),
                        )
                    } else {
                        Box(
                            Modifier
                                .size(80.dp)
                                .background(
                                    MaterialTheme.colorScheme.surfaceVariant,
                                    RoundedCornerShape(10.dp),
                                ),
                        )
                    }
                    // Declared after the image so it draws on top of it. The semi-transparent dark
                    // backing keeps the white icon visible over any photo.
                    Box(
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(2.dp)
                            .size(24.dp)
                            .background(Color(0xB30F172A), RoundedCornerShape(12.dp))
                            .clickable { onRemove(path) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The only labelled element on a photo tile, since the image has no
                        // content description.
                        Icon(
                            Icons.Filled.Close,
                            contentDescription = stringResource(R.string.cash_photo_remove),
                            tint = Color.White,
                            modifier = Modifier.size(14.dp),
                        )
                    }
                }
            }
            // The add tile is hidden once the limit is reached. A longer list is still shown in
            // full, because the strip never trims photos.
            if (photos.size < MAX_PHOTOS) {
                item(key = "add") {
                    Box(
                        Modifier
                            .size(80.dp)
                            .border(
                                1.dp,
                                MaterialTheme.colorScheme.outline,
                                RoundedCornerShape(10.dp),
                            )
                            .clickable { onCapture() }
                            .automationId(addAutomationId),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Filled.AddAPhoto,
                            contentDescription = stringResource(R.string.cash_photo_add),
                        )
                    }
                }
            }
        }
        // Uses the same limit as the add tile, so capture and gallery picking stop together.
        if (photos.size < MAX_PHOTOS) {
            TextButton(
                onClick = onPick,
                modifier = Modifier.height(32.dp).automationId(pickAutomationId),
                content = ComposableSingletons.CounterPhotoStripKt.pickPhotoButton,
            )
        }
    }
}

/** Longest edge a counter photo is kept at; bigger camera shots are scaled down to it. */
private const val COUNTER_PHOTO_MAX_EDGE = 1280

/** Longest edge of a strip thumbnail. */
private const val THUMB_EDGE = 160

/**
 * Rewrites the JPEG at [file] scaled down so its longest edge is at most
 * [COUNTER_PHOTO_MAX_EDGE]; a photo already that small, or one that cannot be decoded, is left
 * as it is.
 */
fun downscaleInPlace(file: File) {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    val longEdge = maxOf(bounds.outWidth, bounds.outHeight)
    if (longEdge <= COUNTER_PHOTO_MAX_EDGE) return
    val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return
    val scale = COUNTER_PHOTO_MAX_EDGE.toFloat() / longEdge
    val scaled = Bitmap.createScaledBitmap(
        bitmap,
        (bitmap.width * scale).toInt().coerceAtLeast(1),
        (bitmap.height * scale).toInt().coerceAtLeast(1),
        true,
    )
    FileOutputStream(file).use { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }
}

/** A small bitmap of the photo at [path] for the strip, or null when it cannot be decoded. */
fun decodeThumbnail(path: String): ImageBitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    val longEdge = maxOf(bounds.outWidth, bounds.outHeight)
    if (longEdge <= 0) return null
    var sample = 1
    while (longEdge / (sample * 2) >= THUMB_EDGE) sample *= 2
    return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })?.asImageBitmap()
}
