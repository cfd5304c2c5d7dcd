/*
 * Stands for ML Kit Subject Segmentation (com.google.android.gms:play-services-mlkit-subject-segmentation,
 * package com.google.mlkit.vision.segmentation.subject), which no reachable registry serves. Only the members
 * the tree calls: SubjectSegmentation.getClient, SubjectSegmenterOptions.Builder, SubjectSegmenter.process/close
 * and SubjectSegmentationResult.foregroundConfidenceMask. The mask is computed here from colour distance to the
 * image border: pixels far from the border's mean colour read as foreground.
 */
package com.google.mlkit.vision.segmentation.subject

import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.nio.FloatBuffer
import kotlin.math.sqrt

class SubjectSegmenterOptions private constructor(val foregroundConfidenceMask: Boolean) {
    class Builder {
        private var mask = false

        fun enableForegroundConfidenceMask(): Builder = apply { mask = true }

        fun build(): SubjectSegmenterOptions = SubjectSegmenterOptions(mask)
    }
}

class SubjectSegmentationResult(val foregroundConfidenceMask: FloatBuffer?)

interface SubjectSegmenter : OptionalModuleApi, Closeable {
    fun process(image: InputImage): Task<SubjectSegmentationResult>
}

object SubjectSegmentation {
    @JvmStatic
    fun getClient(options: SubjectSegmenterOptions): SubjectSegmenter = BorderContrastSegmenter(options)
}

private class BorderContrastSegmenter(private val options: SubjectSegmenterOptions) : SubjectSegmenter {
    override fun getOptionalFeatures(): Array<Feature> = arrayOf(Feature("subject_segmentation", 1L))

    override fun process(image: InputImage): Task<SubjectSegmentationResult> {
        val bitmap = image.bitmapInternal ?: return Tasks.forException(IllegalArgumentException("bitmap input only"))
        if (!options.foregroundConfidenceMask) return Tasks.forResult(SubjectSegmentationResult(null))
        val w = bitmap.width
        val h = bitmap.height
        val px = IntArray(w * h)
        bitmap.getPixels(px, 0, w, 0, 0, w, h)
        // Mean colour of the one-pixel border stands for the background.
        var r = 0L; var g = 0L; var b = 0L; var n = 0L
        for (i in px.indices) {
            val x = i % w
            val y = i / w
            if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
                r += (px[i] shr 16) and 0xFF; g += (px[i] shr 8) and 0xFF; b += px[i] and 0xFF; n++
            }
        }
        val br = r.toFloat() / n; val bg = g.toFloat() / n; val bb = b.toFloat() / n
        val mask = FloatBuffer.allocate(w * h)
        for (c in px) {
            val dr = ((c shr 16) and 0xFF) - br
            val dg = ((c shr 8) and 0xFF) - bg
            val db = (c and 0xFF) - bb
            // 0 at the background colour, 1 from a distance of 96 (of 441 for black to white) on.
            mask.put((sqrt(dr * dr + dg * dg + db * db) / 96f).coerceIn(0f, 1f))
        }
        mask.rewind()
        return Tasks.forResult(SubjectSegmentationResult(mask))
    }

    override fun close() = Unit
}
