package com.garnevel.core.litesignup

import android.content.Context
import android.net.Uri

/** Save the picked menu-page photo and return its path, or null if unreadable. */
internal fun menuPhotoPath(context: Context, uri: Uri): String? =
    runCatching { saveMenuPhoto(context, uri) }.getOrNull()
