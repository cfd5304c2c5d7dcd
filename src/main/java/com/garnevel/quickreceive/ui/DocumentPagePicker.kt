/*
 * Reads the picked document pages on the IO dispatcher and hands them to the view model. Any
 * failure, such as an unreadable page, goes to the camera-error path instead.
 */
package com.garnevel.quickreceive.ui

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickDocumentPages(vm: QuickReceiveViewModel, context: Context, uris: List<Uri>) {
    runCatching {
        withContext(Dispatchers.IO) {
            readDocumentPages(context, uris)
        }
    }.onSuccess { pages ->
        vm.addDocumentPages(pages)
    }.onFailure { throwable ->
        vm.onCameraError(throwable.message ?: "Could not open the selected document pages.")
    }
}
