package com.garnevel.core.liteonline

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * A published picture from the network, as an [ImageBitmap], or null on any failure or when the
 * bytes do not decode.
 */
internal fun serverPicture(client: OnlineShopClient, url: String): ImageBitmap? = runCatching {
    val bytes = client.picture(url)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}.getOrNull()
