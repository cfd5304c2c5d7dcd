/*
 * Packages everything the shoot step needs into a no-argument function object, so a button can be
 * given one callable instead of a lambda capturing ten values. Invoking it forwards each
 * constructor value unchanged to cameraCaptureOverlayShoot, and no capture work happens in this
 * class itself.
 */
package com.garnevel.quickreceive.ui

import android.content.Context
import androidx.camera.core.ImageCapture
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Action object that runs the overlay's shoot step with the captured state.
 */
class CameraCaptureOverlayShootAction(
    private val context: Context,
    private val imageCapture: ImageCapture,
    private val captureScope: CoroutineScope,
    private val capturePending: MutableState<Boolean>,
    private val longReceipt: Boolean,
    private val parts: SnapshotStateList<CapturedPart>,
    private val onCaptured: (File) -> Unit,
    private val previewView: MutableState<PreviewView?>,
    private val onLongReceiptDone: (List<File>) -> Unit,
    private val onError: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Arguments are passed by name, so reordering the parameters of either this constructor or
        // the shoot function cannot silently swap values.
        cameraCaptureOverlayShoot(
            context = context,
            imageCapture = imageCapture,
            captureScope = captureScope,
            capturePending = capturePending,
            longReceipt = longReceipt,
            parts = parts,
            onCaptured = onCaptured,
            previewView = previewView,
            onLongReceiptDone = onLongReceiptDone,
            onError = onError
        )
    }
}
