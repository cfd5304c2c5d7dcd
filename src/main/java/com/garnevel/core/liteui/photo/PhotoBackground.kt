package com.garnevel.core.liteui.photo

/** Background options for a photo. */
enum class PhotoBackground { Cream, White, ShopColor, Blur, Keep }
