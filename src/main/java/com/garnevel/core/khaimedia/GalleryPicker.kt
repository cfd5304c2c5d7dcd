package com.garnevel.core.khaimedia

import android.content.Context
import android.net.Uri

/**
 * The suspending gallery-load path of `rememberMediaPhotoPicker`: runs
 * [GalleryLoadTask] through [mediaAttempt] and hands the decoded bytes to
 * [selected], delivering nothing when the load fails or yields no bytes.
 */
internal class GalleryPicker(
    private val selected: (ByteArray) -> Unit,
    private val context: Context,
    private val uri: Uri,
) {
    suspend fun run() {
        // A failed attempt and a null load both end here as null, so selected is not called.
        mediaAttempt { GalleryLoadTask(context, uri).run() }.getOrNull()?.let(selected)
    }
}
