package com.garnevel.core.liteui.photo

import android.content.Context
import android.graphics.Bitmap

/** Produces a foreground mask for a bitmap. */
interface PhotoSubjectSegmenter {
    suspend fun segmentForegroundMask(bitmap: Bitmap): FloatArray?

    /** By default the model is always ready. */
    suspend fun ensureModelReady(
        context: Context,
        onStatus: (CutoutModelStatus) -> Unit,
    ): Boolean {
        // Ready is reported before returning true, so callers that rely on the callback still get
        // a status.
        onStatus(CutoutModelStatus.Ready)
        return true
    }
}
