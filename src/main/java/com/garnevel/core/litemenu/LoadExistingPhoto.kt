package com.garnevel.core.litemenu

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Fetches the bytes of the existing photo at [url] on the IO dispatcher.
 *
 *   * For plain `http://` URLs the request carries
 *     `X-Forwarded-Proto: https`.
 *   * A failed request, an unsuccessful response or a missing body
 *     yields no bytes.
 *
 * Afterwards the loading flag is cleared and, if any bytes came back,
 * they become the photo being edited.
 */
internal suspend fun loadExistingPhoto(
    url: String,
    connection: LiteMenuConnection,
    loadingExistingPhoto: MutableState<Boolean>,
    editingPhotoBytes: MutableState<ByteArray?>,
) {
    val bytes = withContext(Dispatchers.IO) {
        // Any exception thrown while building or executing the request becomes null instead of
        // propagating.
        runCatching {
            val requestBuilder = Request.Builder().url(url)
            if (url.startsWith("http://", ignoreCase = true)) {
                requestBuilder.header("X-Forwarded-Proto", "https")
            }
            val response = connection.http.newCall(requestBuilder.build()).execute()
            // use closes the response on every path, including the early null return.
            response.use { http ->
                if (!http.isSuccessful) return@runCatching null
                http.body?.bytes()
            }
        }.getOrNull()
    }
    // Cleared even when the fetch failed, so loading never stays on.
    loadingExistingPhoto.value = false
    // An empty body counts as no photo and keeps the current bytes.
    if (bytes != null && bytes.isNotEmpty()) {
        editingPhotoBytes.value = bytes
    }
}
