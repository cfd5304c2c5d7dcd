package com.garnevel.core.liteui.photo

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

/**
 * Ensures the fitted bitmap, runs the foreground cutout once if it has not
 * been attempted yet, the background is not `Keep` and the cutout model is
 * ready, then rebuilds the clean print from the fitted bitmap.
 */
internal suspend fun fitCleanAndRebuild(
    bg: PhotoBackground,
    fittedBitmap: MutableState<Bitmap?>,
    sourceBitmap: Bitmap,
    ui: MutableState<PhotoEditorUiState>,
    frameSize: MutableState<IntSize>,
    maskAttempted: MutableState<Boolean>,
    segmenter: PhotoSubjectSegmenter?,
    foregroundMask: MutableState<FloatArray?>,
    shopColorArgb: Int,
    cleanedBitmap: MutableState<Bitmap?>,
) {
    val bitmap = ensureFitted(fittedBitmap, sourceBitmap, ui, frameSize)
    // The cutout is skipped for a Keep background or when the model status is anything but Ready;
    // the rebuild still runs, with whatever mask is already stored.
    if (!maskAttempted.value && bg != PhotoBackground.Keep &&
        ui.value.cutoutModelStatus is CutoutModelStatus.Ready
    ) {
        runCutoutIfReady(
            segmenter, maskAttempted, ui, fittedBitmap, sourceBitmap,
            frameSize, foregroundMask, shopColorArgb, cleanedBitmap,
        )
    }
    // The mask is read only after the cutout step, so any mask stored there is used in this same
    // rebuild.
    rebuildClean(
        shopColorArgb, cleanedBitmap, bitmap, foregroundMask.value,
        bg, ui.value.rubOutStrokes,
    )
}
