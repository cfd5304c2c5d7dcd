package com.garnevel.core.litesignup

import java.io.FileNotFoundException

/** Reads a dish photo from disk and uploads it for its product. */
internal suspend fun SignUpViewModel.uploadDishPhotoFile(token: String, next: PhotoUpload): String {
    // A null read throws FileNotFoundException naming the path, so no upload is attempted.
    val photo = readFile(next.path) ?: throw FileNotFoundException(next.path)
    return api.uploadDishPhoto(token, next.productId, photo)
}
