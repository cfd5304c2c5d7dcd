package com.garnevel.core.litesignup

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes a barcode/QR code from a chosen image, offline. Returns the first trimmed raw value
 * that is non-empty and at most 64 characters long, or null if none can be read.
 */
suspend fun readBarcode(context: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
    // Loading the image is inside runCatching too, so an unreadable or missing file also returns
    // null instead of throwing.
    runCatching {
        val image = InputImage.fromFilePath(context, uri)
        // A missing result, parser failure, or timeout all yield null.
        val scanner = BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
                .build()
        )
        try {
            // Tasks.await blocks the calling thread, which is why this runs on the IO dispatcher
            // rather than the main thread.
            val barcodes = Tasks.await(scanner.process(image), 10, TimeUnit.SECONDS)
            // A blank or overlong code is skipped and the next barcode is tried.
            barcodes.firstNotNullOfOrNull { barcode ->
                val value = barcode.rawValue?.trim()?.takeIf {
                    it.isNotEmpty() && it.length <= 64
                } ?: return@firstNotNullOfOrNull null
                value
            }
        } finally {
            // The scanner is closed even when await throws or times out.
            scanner.close()
        }
    }.getOrNull()
}
