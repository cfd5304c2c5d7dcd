package com.garnevel.core.litesignup

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import com.garnevel.core.liteonline.payments.QrPhoto
import com.garnevel.core.setupui.QrDecoder

/** Decode a picked photo's QR text (null if unreadable) and prepare the photo bytes. */
internal fun decodeQrPhoto(context: Context, uri: Uri): Pair<ByteArray?, String?> {
    // Any failure opening or decoding the stream yields null text rather than an exception.
    val text = runCatching {
        context.contentResolver.openInputStream(uri)
            ?.use { s -> BitmapFactory.decodeStream(s) }
            ?.let { QrDecoder.decodeBitmap(it) }
    }.getOrNull()
    // Bytes are prepared even when the text is null, so an unreadable QR still returns the photo.
    return QrPhoto.prepare(context, uri) to text
}
