package com.garnevel.core.liteui.photo

import android.graphics.Bitmap

/**
 * Decodes the tidied photo JPEG with a bounded decode.
 */
internal fun decodeTidied(tidyRes: PhotoTidyResult): Bitmap? =
    PhotoCropMath.decodeBounded((tidyRes as PhotoTidyResult.Ok).photoJpeg)
