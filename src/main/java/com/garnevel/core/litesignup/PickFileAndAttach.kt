package com.garnevel.core.litesignup

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Copies the picked file off the main thread; a file that can't be read is reported instead of attached.
internal suspend fun pickFileAndAttach(
    vm: SignUpViewModel, context: Context, uri: Uri, replaceFile: MutableState<String?>,
) {
    // Any exception from the copy becomes null, so a failed read is reported, never thrown here.
    val file = withContext(Dispatchers.IO) { runCatching { copyListFile(context, uri) }.getOrNull() }
    if (file == null) {
        vm.onPhotoUnreadable()
    } else {
        vm.addListFile(file.name, file.path, file.contentType, file.bytes, replaceFile.value)
    }
    // Cleared on both paths so a later pick doesn't reuse this replace target.
    replaceFile.value = null
}
