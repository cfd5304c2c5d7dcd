/*
 * Rebuilds the cleaned bitmap from an updated list of rub-out strokes, along with the shop colour,
 * the current foreground mask and the UI background.
 */
package com.garnevel.core.liteui.photo

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

internal suspend fun rebuildCleanFromStrokesAlt(
        updated: List<RubOutStroke>,
        fittedBitmap: MutableState<Bitmap?>,
        sourceBitmap: Bitmap,
        ui: MutableState<PhotoEditorUiState>,
        frameSize: MutableState<IntSize>,
        foregroundMask: MutableState<FloatArray?>,
        shopColorArgb: Int,
        cleanedBitmap: MutableState<Bitmap?>,
    ) {
        // The fitted bitmap has to come from ensureFitted before rebuildClean runs, since
        // rebuildClean draws on that bitmap rather than on the raw source.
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
