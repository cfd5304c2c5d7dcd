package com.garnevel.core.litesignup

import android.content.Context
import android.net.Uri

/** Prepares the picked menu photo for upload; null if preparing it fails. */
internal fun preparedMenuPhoto(context: Context, uri: Uri): ByteArray? =
    runCatching { prepareMenuPhoto(context, uri, 3000) }.getOrNull()
