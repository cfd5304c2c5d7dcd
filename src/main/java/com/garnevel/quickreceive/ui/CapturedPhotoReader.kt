package com.garnevel.quickreceive.ui

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads a photo captured to [file] and hands its bytes to [vm] as a photo
 * attachment named after the file. A read failure is reported through
 * [QuickReceiveViewModel.onCameraError].
 */
internal suspend fun readCapturedPhoto(file: File, vm: QuickReceiveViewModel) {
    // The read runs on the IO dispatcher so the caller's thread isn't blocked. Exceptions with no
    // message fall back to a fixed text.
    runCatching { withContext(Dispatchers.IO) { file.readBytes() } }
        .onSuccess { bytes -> vm.addPhotoAttachment(file.name, bytes) }
        .onFailure { vm.onCameraError(it.message ?: "Could not read the captured page.") }
}
