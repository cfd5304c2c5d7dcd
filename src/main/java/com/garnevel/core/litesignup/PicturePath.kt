package com.garnevel.core.litesignup

import android.content.Context
import android.net.Uri

/** Save the picked shop photo/logo and return its path, or null if unreadable. */
internal fun picturePath(logo: Boolean, context: Context, uri: Uri): String? =
    runCatching {
        // Any exception while saving becomes null, the unreadable case.
        if (logo) saveLogoSource(context, uri) else saveShopPhoto(context, uri)
    }.getOrNull()
