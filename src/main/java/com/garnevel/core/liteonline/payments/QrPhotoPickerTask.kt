package com.garnevel.core.liteonline.payments

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class QrPhotoPickerTask(
    private val context: Context,
    private val uri: Uri,
    private val errorDelegate: State<() -> Unit>,
    private val photoDelegate: State<(ByteArray) -> Unit>
) {
    // Prepares the picked image off the main thread, then hands over the bytes or reports an error.
    suspend fun load() {
        // A null result from prepare is treated as an unusable image.
        val photo = withContext(Dispatchers.IO) {
            QrPhoto.prepare(context, uri)
        }

        if (photo != null) {
            // The delegate is read from State at call time, so the latest callback runs.
            photoDelegate.value(photo)
        } else {
            errorDelegate.value()
        }
    }
}
