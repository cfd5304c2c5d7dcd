package com.garnevel.quickreceive.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

/**
 * Action object that runs the overlay's finish step for the captured long-receipt parts.
 */
class CameraCaptureOverlayFinishAction(
    private val parts: SnapshotStateList<CapturedPart>,
    private val onLongReceiptDone: (List<File>) -> Unit,
    private val onClose: () -> Unit
) : () -> Unit {
    /**
     * Holds the parts list by reference, so each call sees the parts present at that moment.
     */
    override fun invoke() {
        cameraCaptureOverlayFinish(parts, onLongReceiptDone, onClose)
    }
}
