/*
 * Imports a picked image into a new photo file for a product and reports the outcome to the view
 * model.
 */
package com.garnevel.quickreceive.ui

import android.content.Context
import android.net.Uri

import com.garnevel.quickreceive.R
import com.garnevel.quickreceive.photo.VendorItemPhotos

import java.io.File
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickVendorItemPhoto(
    context: Context,
    productId: UUID,
    vm: QuickReceiveViewModel,
    uri: Uri,
) {
    // Copy the picked image into a new photo file off the main thread.
    val file = VendorItemPhotos.newPhotoFile(context, productId)
    val imported = withContext(Dispatchers.IO) { copyPhotoBounded(context, uri, file) }
    // On false, the view model is told the photo was abandoned, with the too-large message. The
    // file path is passed on only when the copy succeeded.
    if (imported) {
        vm.onNewVendorItemPhotoChosen(file.absolutePath)
    } else {
        vm.onNewVendorItemPhotoAbandoned(R.string.new_item_photo_too_large)
    }
}
