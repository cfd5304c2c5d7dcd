/*
 * Copies an image from a content Uri into a target file through the vendor-photo helper and
 * returns that helper's success flag.
 */
package com.garnevel.quickreceive.ui

import android.content.Context
import android.net.Uri

import com.garnevel.quickreceive.photo.VendorItemPhotos

import java.io.File

internal fun copyPhotoBounded(context: Context, uri: Uri, target: File): Boolean =
    VendorItemPhotos.copyBounded(context.contentResolver, uri, target)
