package com.garnevel.core.litesignup

import android.content.Context
import android.net.Uri

/** Copy the picked file to app storage and return the copy, or null. */
internal fun copyPickedFile(context: Context, uri: Uri): CopiedFile? =
    runCatching { copyListFile(context, uri) }.getOrNull()
