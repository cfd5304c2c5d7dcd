package com.garnevel.core.sync

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * OkHttp-backed [DrainTransport]: POSTs a pre-encoded MessagePack batch to
 * `{baseUrl}/api/terminal-sync/drain` under the bearer token and classifies the outcome —
 * success carries the closed till numbers + the superseded stock-take count; a 409 carries a
 * closed-till refund conflict; a socket timeout needs a later reconcile; any other I/O failure is
 * a rejection.
 *
 * The injected [OkHttpClient] is rebuilt with explicit connect/read timeouts. Blocking `execute()`
 * runs on `Dispatchers.IO` via `withContext`.
 *
 * A non-https base URL sends `X-Forwarded-Proto: https`.
 */
class OkHttpDrainTransport(
    baseUrl: String,
    private val token: String,
    http: OkHttpClient = OkHttpClient(),
) : DrainTransport {

    /** Bounded connect/read timeouts so a hung socket can't stall the drain forever. */
    internal val http: OkHttpClient = http.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val trimmed: String = baseUrl.trimEnd(*charArrayOf())
    private val endpoint: String = "$trimmed/api/terminal-sync/drain"
    private val cleartext: Boolean = trimmed.startsWith("http://", ignoreCase = true)
    private val msgpack = "application/x-msgpack".toMediaType()

    override suspend fun drain(batch: ByteArray): DrainOutcome = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(endpoint)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/x-msgpack")
            .post(batch.toRequestBody(msgpack))
        if (cleartext) builder.header("X-Forwarded-Proto", "https")
        val request = builder.build()

        try {
            http.newCall(request).execute().use { response ->
                if (response.code == 409) {
                    val conflictBody = runCatching { response.body?.bytes() }.getOrNull()
                    val conflict = conflictBody?.let { com.garnevel.core.wire.decodeClosedTillRefundConflict(it) }
                    if (conflict != null) {
                        return@use DrainOutcome.conflict(conflict)
                    }
                    return@use DrainOutcome.rejected(409, describeErrorBody(response.header("Content-Type"), conflictBody))
                }

                if (!response.isSuccessful) {
                    val errorBody = runCatching { response.body?.bytes() }.getOrNull()
                    return@use DrainOutcome.rejected(
                        response.code,
                        describeErrorBody(response.header("Content-Type"), errorBody),
                    )
                }

                val responseBody = response.body?.bytes()
                val result = responseBody?.let { com.garnevel.core.wire.decodeTerminalSyncResult(it) }
                if (result != null && result.success) {
                    if (result.closedTillNos.isNotEmpty()) {
                        DrainNotices.reportClosedTills(result.closedTillNos)
                    }
                    DrainOutcome.ok(
                        superseded = result.supersededStockTakeCount,
                        closedTillNos = result.closedTillNos,
                    )
                } else {
                    DrainOutcome.rejected(response.code, result?.errorMessage?.takeIf { it.isNotBlank() })
                }
            }
        } catch (_: SocketTimeoutException) {
            // A timeout leaves the server state unknown: flag the batch for a later reconcile.
            DrainOutcome(false, timedOut = true)
        } catch (_: IOException) {
            DrainOutcome.rejected(0)
        }
    }
}
