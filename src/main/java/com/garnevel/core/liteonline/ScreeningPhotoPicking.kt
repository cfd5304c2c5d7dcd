package com.garnevel.core.liteonline

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The photo at [uri] made ready for screening: turned upright, at most 1600 px on its long
 * edge, as JPEG. Throws [IllegalArgumentException] when the picture can't be read.
 */
fun prepareScreeningPhoto(context: Context, uri: Uri): ByteArray {
    val bitmap = ShopPictureFiles.decode(context, uri) ?: throw IllegalArgumentException("Unreadable photo")
    try {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
        return out.toByteArray()
    } finally {
        bitmap.recycle()
    }
}

/**
 * Camera and gallery launchers for a screening photo. [onPhoto] gets the prepared JPEG;
 * [onUnreadable] is told when a shot or pick gave nothing usable. A cancelled pick reports
 * neither.
 */
@Composable
fun rememberScreeningPhotoPicker(onPhoto: (ByteArray) -> Unit, onUnreadable: () -> Unit): ScreeningPhotoPicker {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val photo by rememberUpdatedState(onPhoto)
    val unreadable by rememberUpdatedState(onUnreadable)
    // Kept in saved state: the camera app may outlive this activity.
    val shotFile = rememberSaveable { mutableStateOf<Uri?>(null) }

    fun prepare(uri: Uri) {
        scope.launch {
            val bytes = withContext(Dispatchers.IO) { runCatching { prepareScreeningPhoto(context, uri) }.getOrNull() }
            if (bytes != null) photo(bytes) else unreadable()
        }
    }

    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) prepare(uri)
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val file = shotFile.value
        if (saved && file != null) prepare(file)
    }

    fun shoot() {
        val file = screeningShotUri(context)
        shotFile.value = file
        try {
            camera.launch(file)
        } catch (e: ActivityNotFoundException) {
            unreadable()
        }
    }

    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) shoot() else unreadable()
    }
    return ScreeningPhotoPicker(
        camera = {
            if (context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                shoot()
            } else {
                askCamera.launch(Manifest.permission.CAMERA)
            }
        },
        gallery = {
            try {
                gallery.launch("image/*")
            } catch (e: ActivityNotFoundException) {
                unreadable()
            }
        },
    )
}

/** A fresh file for one shot, under the screening provider's cache folder. */
private fun screeningShotUri(context: Context): Uri {
    val dir = File(context.cacheDir, "screening").apply { mkdirs() }
    val file = File(dir, "shopfront-${System.currentTimeMillis()}.jpg")
    return FileProvider.getUriForFile(context, "${context.packageName}.liteonline.screening", file)
}
