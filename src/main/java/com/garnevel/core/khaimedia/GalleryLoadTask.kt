package com.garnevel.core.khaimedia

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The I/O + CPU-bound gallery-load step of `rememberMediaPhotoPicker`: decodes a
 * gallery [uri] off the main thread via [GalleryDecodeBlock].
 *
 * Decodes the long edge down to at most 3200 px (power-of-two sample).
 */
internal class GalleryLoadTask(private val context: Context, private val uri: Uri) {
    /**
     * Both stream opens and the decode run on IO, and the caller resumes with the bytes or null.
     */
    suspend fun run(): ByteArray? = withContext(Dispatchers.IO) { GalleryDecodeBlock(context, uri).invoke() }
}
