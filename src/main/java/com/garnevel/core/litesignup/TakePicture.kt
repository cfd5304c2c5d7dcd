package com.garnevel.core.litesignup

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Copy a taken photo to app storage and add it as a list file. */
internal suspend fun takePicture(vm: SignUpViewModel, context: Context, uri: Uri) {
    val copied = withContext(Dispatchers.IO) { copyPickedFile(context, uri) }
    // A failed copy reports the photo unreadable and adds nothing.
    if (copied == null) {
        vm.onPhotoUnreadable()
        return
    }
    val name = context.getString(R.string.lsu_list_photo_name)
    // The type is always given as JPEG, whatever the picked file is.
    vm.addListFile(name, copied.path, "image/jpeg", copied.bytes)
}
