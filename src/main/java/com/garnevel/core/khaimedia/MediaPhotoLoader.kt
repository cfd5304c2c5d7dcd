/*
 * Produces a decoded bitmap for a message photo, or null when no bytes are available.
 */
package com.garnevel.core.khaimedia

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Uses the archived copy when present; otherwise downloads the photo and archives it.
internal suspend fun loadMediaPhoto(
    archive: PhoneMediaArchive?, order: String, id: String, serverGone: Boolean,
    api: MediaApi
): Bitmap? {
    val local = archive?.photo(order, id)
    // If there is no archived copy and serverGone is true, this returns null without a network
    // call. A downloaded photo is archived before it is decoded.
    val data = local ?: if (serverGone) null else api.photo(order, id).also {
        if (archive != null) archive.savePhoto(order, id, it)
    }
    return data?.let {
        // Decoding runs off the caller's dispatcher.
        withContext(Dispatchers.Default) {
            BitmapFactory.decodeByteArray(it, 0, it.size)
        }
    }
}
