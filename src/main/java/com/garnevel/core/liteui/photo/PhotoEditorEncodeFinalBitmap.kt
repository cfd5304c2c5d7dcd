package com.garnevel.core.liteui.photo

import android.graphics.Bitmap

/**
 * Encodes the final bitmap to JPEG for export.
 */
internal fun encodeFinalBitmap(finalBmp: Bitmap): ByteArray =
    PhotoCropMath.encodeJpeg(finalBmp)
