package com.garnevel.core.khaimedia

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The suspending camera-capture path of `rememberMediaPhotoPicker`: encodes the
 * captured [Bitmap] off the main thread via [CaptureEncodeBlock] and delivers the
 * bytes, or nothing when the encode yields no bytes.
 */
internal class CapturePicker(private val selected: (ByteArray) -> Unit, private val bitmap: Bitmap) {
    suspend fun run() {
        // Only the encode runs on Default; selected runs after withContext returns, on the
        // caller's dispatcher, and is skipped on null.
        withContext(Dispatchers.Default) { CaptureEncodeBlock(bitmap).invoke() }?.let(selected)
    }
}
