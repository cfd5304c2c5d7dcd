package com.garnevel.core.khaimedia

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * One chat or proof photo, from the phone's archive when kept there, else from the server. A photo
 * the server no longer holds ([serverGone]) and the archive lacks shows the removed notice.
 */
@Composable
internal fun MediaPhoto(
    api: MediaApi,
    order: String,
    photoId: String,
    archive: PhoneMediaArchive?,
    serverGone: Boolean,
    size: Dp,
) {
    var bitmap by remember(order, photoId) { mutableStateOf<Bitmap?>(null) }
    var done by remember(order, photoId) { mutableStateOf(false) }
    LaunchedEffect(order, photoId, serverGone) {
        bitmap = mediaAttempt { loadMediaPhoto(archive, order, photoId, serverGone, api) }.getOrNull()
        done = true
    }
    val shape = RoundedCornerShape(10.dp)
    Box(
        Modifier.size(size).clip(shape).background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        val shown = bitmap
        when {
            shown != null -> Image(
                shown.asImageBitmap(),
                contentDescription = stringResource(R.string.km_media_photo),
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(size),
            )
            !done -> CircularProgressIndicator()
            else -> Text(
                stringResource(R.string.km_media_removed_server),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/** Opens the camera or the gallery; a picked photo arrives as JPEG bytes. */
internal class MediaPhotoPicker(
    private val takePhoto: () -> Unit,
    private val pickPhoto: () -> Unit,
) {
    fun camera() = takePhoto()
    fun gallery() = pickPhoto()
}

/**
 * The photo picker behind the media screens: the camera's preview picture or a gallery image, each
 * encoded off the main thread and handed to [selected]; a cancelled or unreadable pick delivers
 * nothing.
 */
@Composable
internal fun rememberMediaPhotoPicker(selected: (ByteArray) -> Unit): MediaPhotoPicker {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap: Bitmap? ->
        if (bitmap != null) scope.launch { CapturePicker(selected, bitmap).run() }
    }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch { GalleryPicker(selected, context, uri).run() }
    }
    return remember(camera, gallery) {
        MediaPhotoPicker({ camera.launch(null) }, { gallery.launch("image/*") })
    }
}
