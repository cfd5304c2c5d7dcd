package com.garnevel.core.litesignup

import com.garnevel.core.liteonline.ShopPictureUrls
import java.io.FileNotFoundException

/** Reads a shop picture from disk and uploads it under its kind. */
internal suspend fun SignUpViewModel.uploadShopPicturesFile(token: String, next: PictureUpload): ShopPictureUrls {
    // When readFile returns null, this throws FileNotFoundException before any request to the API.
    val photo = readFile(next.path) ?: throw FileNotFoundException(next.path)
    return api.uploadShopPicture(token, next.kind, photo)
}
