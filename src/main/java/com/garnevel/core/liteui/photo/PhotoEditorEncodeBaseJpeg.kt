package com.garnevel.core.liteui.photo

import android.graphics.Bitmap

/**
 * Encodes the base bitmap to JPEG for the AI tidy call.
 */
internal fun encodeBaseJpeg(base: Bitmap): ByteArray =
    PhotoCropMath.encodeJpeg(base)
