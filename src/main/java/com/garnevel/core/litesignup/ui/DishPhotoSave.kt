package com.garnevel.core.litesignup.ui

import android.content.Context
import android.net.Uri

import com.garnevel.core.litesignup.saveDishPhoto

/**
 * Any exception from saveDishPhoto becomes null, so a caller sees failure only as a missing path.
 */
internal suspend fun saveDishPhotoOrNull(context: Context, uri: Uri): String? = runCatching {
    saveDishPhoto(context, uri)
}.getOrNull()
