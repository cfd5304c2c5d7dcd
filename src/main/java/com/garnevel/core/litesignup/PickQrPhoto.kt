package com.garnevel.core.litesignup

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decode + prepare a picked photo's QR off the main thread, then hand off. */
internal suspend fun pickQrPhoto(vm: SignUpViewModel, context: Context, uri: Uri) {
    val (bytes, text) = withContext(Dispatchers.IO) { decodeQrPhoto(context, uri) }
    // Only missing bytes count as unreadable; a null text still goes to checkQrPhoto.
    if (bytes == null) vm.onQrUnreadable() else vm.checkQrPhoto(bytes, "image/jpeg", text)
}
