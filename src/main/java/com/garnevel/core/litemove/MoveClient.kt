/*
 * Sends a six-digit owner PIN as JSON with a bearer token to the move-code endpoint and turns the
 * reply into a MoveCode. The callback-based OkHttp call is wrapped in a suspend function.
 * Cancelling the coroutine cancels the call, and each callback resumes only if the coroutine was
 * not cancelled. Non-success replies become MoveHttpException with the status and any reason from
 * the body, and unreadable success replies become IOException.
 */
package com.garnevel.core.litemove

import java.io.IOException
import java.time.OffsetDateTime
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class MoveClient(
    baseUrl: String,
    private val token: () -> String?,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .build(),
) : MoveApi {

    private val endpoint = "${baseUrl.trimEnd('/')}/api/lite/move-code"

    override suspend fun createCode(ownerPin: String): MoveCode {
        // Only exactly six ASCII digits pass, for example "012345". Inputs such as "12345a" or
        // "1234567" throw IllegalArgumentException before any network work starts.
        require(ownerPin.length == 6 && ownerPin.all { it in '0'..'9' })

        val request = Request.Builder()
            .url(endpoint)
            .header("Authorization", "Bearer ${token()}")
            .header("Accept", "application/json")
            .post(
                JSONObject()
                    .put("OwnerPin", ownerPin)
                    .toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaType()),
            )
            .build()

        return suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            // Once the coroutine is cancelled, its continuation is already complete, so both
            // callbacks check isCancelled before resuming.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(
                object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        if (!continuation.isCancelled) continuation.resumeWithException(e)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // runCatching gathers the HTTP error or the parse failure into a Result,
                        // and resumeWith below passes either the code or the exception to the
                        // caller.
                        val result = runCatching {
                            response.use { current ->
                                val body = current.body?.string().orEmpty()
                                if (!current.isSuccessful) {
                                    // The error body is optional JSON. "Reason" is tried first and
                                    // then "reason". An unparsable body or a blank value gives a
                                    // null reason.
                                    val reason = runCatching { JSONObject(body) }.getOrNull()
                                        ?.let {
                                            it.optString("Reason").ifBlank { it.optString("reason") }
                                        }
                                        ?.takeIf(String::isNotBlank)
                                    // This throw happens before the try block, so the status and
                                    // reason reach the caller without being wrapped in the
                                    // invalid-response IOException.
                                    throw MoveHttpException(current.code, reason)
                                }
                                // Any parse problem, including a blank code, is reported as an invalid response.
                                try {
                                    val json = JSONObject(body)
                                    val code = json.getString("Code")
                                    if (code.isBlank()) throw IOException("Empty move code")
                                    // ExpiresAt must be an ISO-8601 timestamp with an offset. It
                                    // is stored as an Instant, so the offset only moves the
                                    // absolute time.
                                    MoveCode(code, OffsetDateTime.parse(json.getString("ExpiresAt")).toInstant())
                                } catch (e: Exception) {
                                    throw IOException("Invalid move response", e)
                                }
                            }
                        }
                        if (!continuation.isCancelled) continuation.resumeWith(result)
                    }
                },
            )
        }
    }
}
