/*
 * Describes one shop picture to upload by kind and file path; a new one starts Pending with zero
 * attempts.
 */
package com.garnevel.core.litesignup

import com.garnevel.core.liteonline.ShopPictureKind

data class PictureUpload(
    val kind: ShopPictureKind,
    val path: String,
    val status: PhotoUploadStatus = PhotoUploadStatus.Pending,
    val attempts: Int = 0,
)
