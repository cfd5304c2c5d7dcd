package com.garnevel.core.khaimedia

import android.graphics.Bitmap

/**
 * The CPU-bound encode step of the camera-capture path in
 * `rememberMediaPhotoPicker`. [CapturePicker] runs it on the default dispatcher.
 */
internal class CaptureEncodeBlock(private val bitmap: Bitmap) {
    /**
     * A null result means the encode produced no bytes; CapturePicker then skips delivery.
     */
    operator fun invoke(): ByteArray? = mediaJpeg(bitmap)
}
