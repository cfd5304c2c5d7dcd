package com.garnevel.core.litesignup

/** One photo queued for upload, with its status and attempt count. */
data class PhotoUpload(
    val productId: String,
    val name: String,
    val path: String,
    val status: PhotoUploadStatus = PhotoUploadStatus.Pending,
    val attempts: Int = 0,
)
