package com.garnevel.core.litesignup

/** Uploads the shopfront photo. */
internal suspend fun SignUpViewModel.uploadShopfrontFile(token: String, photo: ByteArray) {
    // The bytes go to the API as given, with no size or emptiness check here.
    api.uploadShopfront(token, photo)
}
