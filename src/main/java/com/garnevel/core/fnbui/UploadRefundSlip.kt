/*
 * Reads an image chosen by URI into memory on the IO dispatcher, checks its MIME type and size,
 * then uploads the bytes and type as a refund slip for the order. Success sets uploaded and calls
 * refresh. Any failure other than cancellation puts its message into error. Every validation
 * failure carries the caller's imageError text, and busy is cleared in every case.
 */
package com.garnevel.core.fnbui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.garnevel.core.model.OrderRequest
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 8 MiB, that is 8,388,608 bytes.
 */
private const val MAX_SLIP_BYTES = 8 * 1024 * 1024

/**
 * Reads a selected refund slip image off the main thread and uploads it
 * together with its MIME type.
 */
internal suspend fun uploadRefundSlip(
    client: KhaiCounterClient,
    order: OrderRequest,
    staff: String,
    refresh: () -> Unit,
    context: Context,
    uri: Uri,
    imageError: String,
    uploaded: MutableState<Boolean>,
    error: MutableState<String>,
    retainDiagnostics: Boolean,
    errorCause: MutableState<Throwable?>,
    busy: MutableState<Boolean>,
) {
    // Stays null if reading fails, so errorCause is kept only for failures after the bytes were
    // read.
    var payload: ByteArray? = null
    try {
        val result = withContext(Dispatchers.IO) {
            val type = context.contentResolver.getType(uri).orEmpty()
            // A missing type becomes an empty string and is rejected like any type outside these
            // three.
            if (type !in setOf("image/jpeg", "image/png", "image/webp")) {
                throw IllegalArgumentException(imageError)
            }
            val input = context.contentResolver.openInputStream(uri)
                ?: throw IllegalStateException(imageError)
            input.use { stream ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    // Checked before writing: with 8,388,000 bytes buffered, a full 8192-byte read
                    // exceeds the limit and aborts, so the buffer never grows past MAX_SLIP_BYTES.
                    if (output.size() + read > MAX_SLIP_BYTES) {
                        throw IllegalArgumentException(imageError)
                    }
                    output.write(buffer, 0, read)
                }
                val bytes = output.toByteArray()
                // A zero-byte stream is rejected rather than uploaded.
                if (bytes.isEmpty()) throw IllegalArgumentException(imageError)
                bytes to type
            }
        }
        payload = result.first
        client.slip(
            order.orderRequestId,
            result.first,
            result.second,
            staff,
        )
        uploaded.value = true
        refresh()
    } catch (failure: CancellationException) {
        // Rethrown so cancellation is not reported as an upload error.
        throw failure
    } catch (failure: Exception) {
        error.value = failure.message.orEmpty()
        errorCause.value = if (retainDiagnostics && payload != null) failure else null
    } finally {
        busy.value = false
    }
}
