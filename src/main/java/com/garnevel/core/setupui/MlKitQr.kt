/*
 * Reads barcode text with ML Kit, either from camera frames by blocking until the result arrives
 * or from bitmaps through a callback. Two scanner clients are created lazily on first use: one for
 * QR codes only, used by default, and one for all formats. Both read paths reduce the result to
 * the first non-blank raw value.
 */
package com.garnevel.core.setupui

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.TimeUnit

object MlKitQr {
    /**
     * A frame with no result within two seconds makes Tasks.await throw, which readFrame turns
     * into null.
     */
    private const val FRAME_TIMEOUT_MS = 2_000L
    private val scanner by lazy { BarcodeScanning.getClient(BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()) }
    private val allScanner by lazy { BarcodeScanning.getClient() }

    /**
     * Blocks the calling thread through Tasks.await, which throws if called on the main thread.
     * Any failure, a timeout, or a frame with no image yields null.
     */
    fun readFrame(frame: ImageProxy, allFormats: Boolean = false): String? = runCatching {
        val media = frame.image ?: return null
        val input = InputImage.fromMediaImage(media, frame.imageInfo.rotationDegrees)
        val client = if (allFormats) allScanner else scanner
        firstText(Tasks.await(client.process(input), FRAME_TIMEOUT_MS, TimeUnit.MILLISECONDS))
    }.getOrNull()

    /**
     * The bitmap is read with rotation 0. done gets null if creating the task throws or if the
     * task fails.
     */
    fun readBitmap(bitmap: Bitmap, allFormats: Boolean = false, done: (String?) -> Unit) {
        runCatching { (if (allFormats) allScanner else scanner).process(InputImage.fromBitmap(bitmap, 0)) }
            .onSuccess { it.addOnSuccessListener { codes -> done(firstText(codes)) }.addOnFailureListener { done(null) } }
            .onFailure { done(null) }
    }

    /**
     * Skips null and blank values, so ["", "ABC"] gives "ABC", and an empty list gives null.
     */
    private fun firstText(codes: List<Barcode>): String? = codes.firstNotNullOfOrNull { it.rawValue?.takeIf(String::isNotBlank) }
}
