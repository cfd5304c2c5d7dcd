/*
 * Holder pairing a captured image file with two optional preview bitmaps.
 */
package com.garnevel.quickreceive.ui

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File

class CapturedPart(
    val file: File,
    val thumbnail: ImageBitmap?,
    val overlapGuide: ImageBitmap?
)
