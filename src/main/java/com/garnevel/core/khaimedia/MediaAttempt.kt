package com.garnevel.core.khaimedia

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException

/**
 * Runs one media call and captures its failure; cancellation is rethrown so a closed screen stops
 * its calls instead of recording them as failures.
 */
internal suspend fun <T> mediaAttempt(block: suspend () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Result.failure(error)
    }

/** JPEG quality used for every photo the counter sends. */
private const val MEDIA_JPEG_QUALITY = 85

/** The photo as JPEG bytes, or null when the encoder produced nothing. */
internal fun mediaJpeg(bitmap: Bitmap): ByteArray? {
    val out = ByteArrayOutputStream()
    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, MEDIA_JPEG_QUALITY, out)) return null
    return out.toByteArray().takeIf { it.isNotEmpty() }
}
