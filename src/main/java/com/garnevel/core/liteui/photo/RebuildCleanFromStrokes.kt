/*
 * Re-renders the cleaned bitmap after the rub-out stroke list changes, using the shop colour, the
 * current foreground mask, the UI background and the updated strokes.
 */
package com.garnevel.core.liteui.photo

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

internal suspend fun rebuildCleanFromStrokes(
        updated: List<RubOutStroke>,
        fittedBitmap: MutableState<Bitmap?>,
        sourceBitmap: Bitmap,
        ui: MutableState<PhotoEditorUiState>,
        frameSize: MutableState<IntSize>,
        foregroundMask: MutableState<FloatArray?>,
        shopColorArgb: Int,
        cleanedBitmap: MutableState<Bitmap?>,
    ) {
        // ensureFitted gets the fitted bitmap from the source, UI state and frame size first,
        // because rebuildClean takes that bitmap as its input.
        val fittedForRebuild = ensureFitted(fittedBitmap, sourceBitmap, ui, frameSize)
        rebuildClean(
            shopColorArgb,
            cleanedBitmap,
            fittedForRebuild,
            foregroundMask.value,
            ui.value.background,
            updated,
        )
    }
