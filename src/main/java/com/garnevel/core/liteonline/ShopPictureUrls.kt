package com.garnevel.core.liteonline

/**
 * Where the published pictures live: the logo URL and the shop photo URL, either may be null.
 */
data class ShopPictureUrls(val logoUrl: String?, val shopPhotoUrl: String?)
