package com.garnevel.core.litesignup.ui

import android.content.Context
import android.net.Uri
import kotlin.coroutines.cancellation.CancellationException

import com.garnevel.core.litesignup.saveDishPhoto

/**
 * Any exception from saveDishPhoto other than cancellation becomes null, so a caller sees failure only as a missing path.
 */
internal suspend fun saveDishPhotoOrNull(context: Context, uri: Uri): String? = runCatching {
    saveDishPhoto(context, uri)
}.onFailure { if (it is CancellationException) throw it }.getOrNull()
