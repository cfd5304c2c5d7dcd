package com.garnevel.quickreceive.ui

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads all parts of a long receipt captured to [files], in order, and hands
 * their names and bytes to [vm]. If any part can't be read, no parts are added
 * and the failure is reported through [QuickReceiveViewModel.onCameraError].
 */
internal suspend fun addLongReceiptParts(vm: QuickReceiveViewModel, files: List<File>) {
    // Every file is read before the view model is called, so a failure leaves no partial parts
    // behind.
    runCatching {
        // The parts keep the order of files. An empty list hands over no parts.
        withContext(Dispatchers.IO) { files.map { it.name to it.readBytes() } }
    }
        .onSuccess { parts -> vm.addLongReceiptParts(parts) }
        .onFailure { vm.onCameraError(it.message ?: "Could not read the captured parts.") }
}
