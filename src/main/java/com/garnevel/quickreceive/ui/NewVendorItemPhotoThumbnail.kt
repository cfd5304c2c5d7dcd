package com.garnevel.quickreceive.ui

import androidx.compose.ui.graphics.ImageBitmap

import com.garnevel.quickreceive.photo.VendorItemPhotos

/**
 * The draft's photo preview.
 */
internal fun loadPhotoThumbnail(path: String): ImageBitmap? {
    // Shared thumbnail loader with its default size.
    return VendorItemPhotos.thumbnail(path)
}
