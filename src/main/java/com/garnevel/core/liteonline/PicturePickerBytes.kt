package com.garnevel.core.liteonline

import android.content.Context
import android.net.Uri

/**
 * The picked picture prepared for upload: a square WebP for the logo, a plain WebP otherwise.
 * Any failure gives null.
 */
internal fun picturePickerBytes(
    kind: ShopPictureKind,
    context: Context,
    uri: Uri,
): ByteArray? = runCatching {
    if (kind == ShopPictureKind.Logo) {
        ShopPictureFiles.prepareSquareWebp(context, uri)
    } else {
        ShopPictureFiles.prepareWebp(context, uri)
    }
}.getOrNull()
