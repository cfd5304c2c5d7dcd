package com.garnevel.core.liteui.photo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The cream the fit stage paints behind the photo, also the Cream background. */
private const val CREAM_ARGB = 0xFFFBF7F0.toInt()
private const val WHITE_ARGB = 0xFFFFFFFF.toInt()

/**
 * The fitted bitmap: the one already rendered, else [sourceBitmap] rendered through the current
 * aspect and transform against the preview frame, kept in [fittedBitmap] for the next call.
 */
internal suspend fun ensureFitted(
    fittedBitmap: MutableState<Bitmap?>,
    sourceBitmap: Bitmap,
    ui: MutableState<PhotoEditorUiState>,
    frameSize: MutableState<IntSize>,
): Bitmap {
    fittedBitmap.value?.let { return it }
    val state = ui.value
    val fitted = withContext(Dispatchers.Default) {
        PhotoCropMath.renderFitted(
            sourceBitmap,
            state.aspect,
            state.transform,
            frameSize.value.width.toFloat(),
            frameSize.value.height.toFloat(),
        )
    }
    fittedBitmap.value = fitted
    return fitted
}

/**
 * Runs the foreground cutout on the fitted bitmap once: marks the attempt, shows the segmenting
 * state, and stores the mask, or flags segmentation unavailable when there is no segmenter or it
 * gives no mask.
 */
internal suspend fun runCutoutIfReady(
    segmenter: PhotoSubjectSegmenter?,
    maskAttempted: MutableState<Boolean>,
    ui: MutableState<PhotoEditorUiState>,
    fittedBitmap: MutableState<Bitmap?>,
    sourceBitmap: Bitmap,
    frameSize: MutableState<IntSize>,
    foregroundMask: MutableState<FloatArray?>,
    shopColorArgb: Int,
    cleanedBitmap: MutableState<Bitmap?>,
) {
    maskAttempted.value = true
    if (segmenter == null) {
        ui.value = ui.value.copy(segmentationUnavailable = true)
        return
    }
    val fitted = ensureFitted(fittedBitmap, sourceBitmap, ui, frameSize)
    ui.value = ui.value.copy(segmenting = true)
    val mask = runCatching { segmenter.segmentForegroundMask(fitted) }.getOrNull()
        // A mask that does not cover every pixel belongs to another bitmap and is not used.
        ?.takeIf { it.size == fitted.width * fitted.height }
    foregroundMask.value = mask
    ui.value = ui.value.copy(segmenting = false, segmentationUnavailable = mask == null)
}

/**
 * Rebuilds [cleanedBitmap] from [fitted]: with a background other than Keep and a [mask], each
 * pixel blends from the background (mask 0) to the photo (mask 1); then every rub-out stroke
 * paints the background over its path. Keep without strokes is the fitted photo itself.
 */
internal suspend fun rebuildClean(
    shopColorArgb: Int,
    cleanedBitmap: MutableState<Bitmap?>,
    fitted: Bitmap,
    mask: FloatArray?,
    bg: PhotoBackground,
    strokes: List<RubOutStroke>,
) {
    cleanedBitmap.value = withContext(Dispatchers.Default) {
        val w = fitted.width
        val h = fitted.height
        val background = backgroundBitmap(fitted, bg, shopColorArgb)
        val out = fitted.copy(Bitmap.Config.ARGB_8888, true)
        if (bg != PhotoBackground.Keep && mask != null && mask.size == w * h) {
            val photo = IntArray(w * h)
            val back = IntArray(w * h)
            fitted.getPixels(photo, 0, w, 0, 0, w, h)
            background.getPixels(back, 0, w, 0, 0, w, h)
            for (i in photo.indices) photo[i] = blend(back[i], photo[i], mask[i].coerceIn(0f, 1f))
            out.setPixels(photo, 0, w, 0, 0, w, h)
        }
        if (strokes.isNotEmpty()) {
            val canvas = Canvas(out)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = android.graphics.BitmapShader(
                    background,
                    android.graphics.Shader.TileMode.CLAMP,
                    android.graphics.Shader.TileMode.CLAMP,
                )
            }
            val edge = minOf(w, h).toFloat()
            for (stroke in strokes) {
                val r = stroke.radiusFraction * edge
                for ((x, y) in stroke.points) canvas.drawCircle(x * w, y * h, r, paint)
            }
        }
        out
    }
}

/** The plain background the cutout sits on, the size of [fitted]. */
private fun backgroundBitmap(fitted: Bitmap, bg: PhotoBackground, shopColorArgb: Int): Bitmap = when (bg) {
    PhotoBackground.Cream -> solid(fitted, CREAM_ARGB)
    PhotoBackground.White -> solid(fitted, WHITE_ARGB)
    PhotoBackground.ShopColor -> solid(fitted, shopColorArgb)
    // A coarse blur: down to a sixteenth and back up with filtering.
    PhotoBackground.Blur -> Bitmap.createScaledBitmap(
        Bitmap.createScaledBitmap(fitted, (fitted.width / 16).coerceAtLeast(1), (fitted.height / 16).coerceAtLeast(1), true),
        fitted.width,
        fitted.height,
        true,
    )
    // Rubbing out with Keep paints the cream the fit stage uses.
    PhotoBackground.Keep -> solid(fitted, CREAM_ARGB)
}

private fun solid(like: Bitmap, argb: Int): Bitmap =
    Bitmap.createBitmap(like.width, like.height, Bitmap.Config.ARGB_8888).apply { eraseColor(argb) }

private fun blend(back: Int, front: Int, t: Float): Int {
    fun ch(shift: Int) = (((back shr shift) and 0xFF) * (1f - t) + ((front shr shift) and 0xFF) * t).toInt()
    return (0xFF shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
}
